/*
 * Declares the client-side ad contract: an implementation is prepared with a media player, two
 * Walkman instances, a drawing surface, a web view, the ad breaks, a user agent and telemetry. It
 * can look up a break near a playback position and start one there.
 */
package com.evtetec.datg.novacorps.player.ad

import android.view.SurfaceHolder
import android.webkit.WebView
import com.evtetec.datg.groot.telemetry.AdEvent
import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.novacorps.player.MediaPlayer
import com.evtetec.datg.walkman.Walkman

interface ClientSideAds : Ads, AdControls {
    fun prepare(
            mediaPlayer: MediaPlayer,
            walkman: Walkman,
            adWalkman: Walkman,
            surfaceHolder: SurfaceHolder,
            webView: WebView,
            adBreaks: List<AdBreak>,
            userAgent: String,
            adEvent: AdEvent
    )

    // Matches the ad break whose start lies within 200 ms of the given position
    override fun getAdBreakForPosition(timeMillis: Int): AdBreak? {
        // For a break starting at 10000, any position from 9800 through 10200 inclusive matches.
        // If windows overlap, the earliest break in list order wins. A null break list yields
        // null.
        return adBreaks?.firstOrNull { it.start - 200L <= timeMillis && it.start + 200L >= timeMillis }
    }

    fun startAdBreakAtPosition(timeMillis: Int)
}
