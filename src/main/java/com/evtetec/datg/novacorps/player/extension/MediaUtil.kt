/*
 * Converts Video, Channel, Game and Event models into the player's Media value, each tagged with
 * its ContentType and filling Media's arguments by position. Each converter maps missing ids to an
 * empty string and sends its brand through defaultIfUnknown. A Video's stream URL is picked by
 * asset format preference, and an Event's access level is worked out from its access tags.
 */
@file:JvmName("MediaUtil")

package com.evtetec.datg.novacorps.player.extension

import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.nebula.config.model.AccessLevel
import com.evtetec.datg.nebula.config.model.Brand
import com.evtetec.datg.nebula.pluto.model.Channel
import com.evtetec.datg.nebula.pluto.model.Game
import com.evtetec.datg.nebula.pluto.model.Video
import com.evtetec.datg.nebula.pluto.model.module.Event
import com.evtetec.datg.novacorps.player.model.Media
import com.evtetec.datg.novacorps.player.model.Media.ContentType
import com.evtetec.datg.novacorps.player.model.MediaAnalyticsData

private const val ACCESS_TAG_UNGATED = "urn:accesslevel:UNGATED"

/**
 * A null or empty asset list gives an empty URL; for example, assets [HLS, ULNK] resolve to the
 * ULNK URL.
 */
fun Video.toMedia(data: MediaAnalyticsData? = null, extraId: String? = null, extraName: String? = null): Media {
    // Prefer an MPD asset, then a ULNK one, then the first asset
    val asset = assets?.firstOrNull { it.format == "MPD" } ?: assets?.firstOrNull { it.format == "ULNK" } ?: assets?.firstOrNull()

    return Media(
        ContentType.VIDEO,
        id.orEmpty(),
        title,
        asset?.url.orEmpty(),
        type?.toString(),
        accessLevel,
        rating?.value,
        show?.id,
        extraId,
        show?.brand.defaultIfUnknown(),
        show?.showPrefix,
        data,
        extraName
    )
}

/**
 * Channels carry no URL here, so an empty string is passed, and affiliateId fills the slot that
 * Video uses for extraId.
 */
fun Channel.toMedia(): Media {
    return Media(
        ContentType.CHANNEL,
        id.orEmpty(),
        title,
        "",
        null,
        accessLevel,
        tvRating,
        null,
        affiliateId,
        brand.defaultIfUnknown(),
        null,
        null,
        title
    )
}

fun Game.toMedia(): Media {
    return Media(
        ContentType.GAME,
        id.orEmpty(),
        title,
        assets?.firstOrNull()?.url.orEmpty(),
        type,
        accessLevel,
        null,
        null,
        null,
        brand.defaultIfUnknown()
    )
}

fun Event.toMedia(): Media {
    return Media(
        ContentType.EVENT,
        id.orEmpty(),
        title,
        null,
        null,
        // Any access tag other than the ungated one requires authentication
        when {
            // Tags [UNGATED] give UNAUTHENTICATED, [UNGATED, X] give AUTHENTICATED, and null or
            // empty tags give UNAUTHENTICATED.
            accessTags?.any { it != ACCESS_TAG_UNGATED } == true -> AccessLevel.AUTHENTICATED
            else -> AccessLevel.UNAUTHENTICATED
        },
        null,
        null,
        null,
        brand.defaultIfUnknown()
    )
}

/**
 * A null or UNKNOWN brand is replaced by the brand held in Guardians, so converters never pass
 * UNKNOWN through themselves.
 */
private fun Brand?.defaultIfUnknown(): Brand? = if (this == null || this == Brand.UNKNOWN) {
    Guardians.brand
} else {
    this
}
