/*
 * Declares the server-side ad contract, prepared with a media player, one Walkman, a web view, the
 * breaks and a user agent. Break lookups rely on adjusted end positions from
 * getAdBreakAdjustedEndPosition.
 */
package com.evtetec.datg.novacorps.player.ad

import android.webkit.WebView
import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.novacorps.player.MediaPlayer
import com.evtetec.datg.walkman.Walkman
import org.json.JSONException
import io.reactivex.Observable

interface ServerSideAds : Ads, AdControls, InteractiveAdAdjustedTiming {

    /**
     * Declared so that Java callers see the JSONException that prepare can raise.
     */
    @Throws(JSONException::class)
    fun prepare(mediaPlayer: MediaPlayer,
                walkman: Walkman,
                webView: WebView,
                adBreaks: List<AdBreak>,
                userAgent: String)

    override fun getAdBreakForPosition(timeMillis: Int): AdBreak? {
        // Matches a position from the break start through its adjusted end, both inclusive. For
        // example, start 30000 with adjusted end 60000 matches 45000. The first match in list
        // order wins.
        return adBreaks?.firstOrNull { it.start <= timeMillis && getAdBreakAdjustedEndPosition(it) >= timeMillis }
    }
    fun playOnBoundaryCrossedObservable(): Observable<Int>
}
