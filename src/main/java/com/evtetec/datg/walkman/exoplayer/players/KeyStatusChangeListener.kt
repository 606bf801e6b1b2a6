/*
 * Watches Widevine key status changes for a DASH session and reports an expired key to its player
 * as a DRM playback error.
 */
package com.evtetec.datg.walkman.exoplayer.players

import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.walkman.WalkmanException
import com.google.android.exoplayer2.drm.ExoMediaDrm

internal class KeyStatusChangeListener(
    private val player: AdaptiveStreamingExoPlayer
) : ExoMediaDrm.OnKeyStatusChangeListener {

    override fun onKeyStatusChange(
        drm: ExoMediaDrm,
        sessionId: ByteArray,
        exoKeyInfo: MutableList<ExoMediaDrm.KeyStatus>,
        hasNewUsableKey: Boolean
    ) {
        // Fire up an error message when a DRM key expires (status 1 is MediaDrm.KeyStatus.STATUS_EXPIRED)
        exoKeyInfo.firstOrNull { it.statusCode == 1 }
            ?.let {
                // Several expired keys in one callback still raise a single error, and keys in any
                // other state raise nothing.
                player.emitError(
                    WalkmanException(
                        "DRM Key Expired",
                        null,
                        -1,
                        -1,
                        Component.WALKMAN,
                        Element.PLAYBACK,
                        ErrorCode.DRM
                    )
                )
            }
    }
}
