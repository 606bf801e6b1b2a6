/*
 * Extracts the asset id from player metadata, letting a metadata stream be mapped to asset id
 * strings.
 */
package com.evtetec.datg.novacorps.player.ad

import com.evtetec.datg.walkman.model.Metadata
import io.reactivex.functions.Function

/**
 * metadata assetId function
 */
internal object AssetIdFunction : Function<Metadata, String> {
    override fun apply(metadata: Metadata): String {
        return metadata.assetId
    }
}
