/*
 * Holds independent, stateless helpers shared by the player code for geo checks, disposable
 * bookkeeping, display sizing and unit conversion. ConfigExtensions builds on msToSeconds and
 * orDefaultSize.
 */
package com.evtetec.datg.novacorps.player.extension

import android.content.Context
import com.evtetec.datg.novacorps.geo.GeoStatus
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Convenience extension to check if an affiliate is available for a given GeoStatus
 */
fun GeoStatus.isAffiliateAvailable(affiliate: String?): Boolean {
    val locale = Locale.getDefault()
    // A null affiliate counts as available, whereas missing geo or affiliate data yields false.
    if (affiliate == null) return true
    // Both sides are lowercased with the default locale, so the match ignores case.
    val availableAffiliates = geo?.affiliates?.keys?.map { it.toLowerCase(locale) }
    return availableAffiliates?.contains(affiliate.toLowerCase(locale)) ?: false
}

operator fun CompositeDisposable.plusAssign(disposable: Disposable) { add(disposable) }

/**
 * Size of the largest 16:9 frame that fits the display, as "widthxheight".
 */
fun Context.videoPlayerSize(): String {
    val displayMetrics = resources?.displayMetrics
    val windowWidth: Int = displayMetrics?.widthPixels ?: 0
    val windowHeight: Int = displayMetrics?.heightPixels ?: 0
    val w: Int
    val h: Int

    // A 2400x1080 display is wider than 16:9, so its height is kept and the result is "1920x1080".
    // A 1080x2400 display keeps its width and gives "1080x608".
    if (windowWidth / windowHeight.toDouble() > 16.0 / 9) {
        h = windowHeight
        w = Math.round(h * 16.0 / 9).toInt()
    } else {
        w = windowWidth
        h = Math.round(w * 9.0 / 16).toInt()
    }
    return "${w}x$h"
}

fun msToSeconds(ms: Long): Int {
    // Truncates, so 1500 ms gives 1.
    return TimeUnit.MILLISECONDS.toSeconds(ms).toInt()
}

fun Long?.orDefaultSize(defaultSize: Long): Long {
    // Null, zero and negative values all fall back to defaultSize.
    return this?.takeIf { it > 0 } ?: defaultSize
}
