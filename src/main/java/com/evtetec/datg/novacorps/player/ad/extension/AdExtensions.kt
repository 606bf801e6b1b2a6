/*
 * Builds times and beacon data for ads inside ad breaks. The start and end helpers locate the
 * break that holds an ad, then walk its groups in order, summing what each earlier interactive ad
 * adds beyond its actual duration. The error-beacon path fills the VAST macros in an ad's error
 * URL and then issues a GET for it. Ad type, position in the break and TrueX checks are small
 * lookups on the same model.
 */
package com.evtetec.datg.novacorps.player.ad.extension

import com.evtetec.datg.drax.Optional
import com.evtetec.datg.drax.Present
import com.evtetec.datg.nebula.ads.model.Ad
import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.novacorps.player.ad.Ads
import com.evtetec.datg.novacorps.player.ad.VastErrorCode
import com.evtetec.datg.rocket.Response
import com.evtetec.datg.rocket.Rocket
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * The ad's duration minus its VPAID duration, i.e. the amount an interactive ad
 * contributes beyond its actual duration.
 */
fun Ad.assetDurationMinusActualDuration(): Int {
    return duration - vpaidDuration
}

/**
 * Subtracts only the extra time of interactive ads that come before this ad in its break; this
 * ad's own extra time is not counted.
 */
fun Ad.startMinusInteractiveAds(ads: Ads): Int {
    return start - interactiveAdsDurationForAdStart(ads)
}

/**
 * Unlike the start, this also subtracts this ad's own extra time when it is interactive.
 */
fun Ad.endMinusInteractiveAds(ads: Ads): Int {
    return end - interactiveAdsDurationForAdEnd(this, ads)
}

/**
 * Placeholders in an ad's error URL that formatAdErrorUrl replaces.
 */
const val ERROR_CODE = "[ERRORCODE]"
const val CONTENT_PLAYHEAD = "[CONTENTPLAYHEAD]"
const val CACHE_BUSTING = "[CACHEBUSTING]"
const val ASSET_URI = "[ASSETURI]"
const val TIME_STAMP = "[TIMESTAMP]"

private const val VAST_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
private val timeFormat = SimpleDateFormat(VAST_DATE_FORMAT, Locale.ENGLISH)

/**
 * When no URL can be built, the Maybe completes empty and no request is made; the GET is
 * subscribed on the IO scheduler.
 */
fun errorBeacon(ad: Ad?, errorCode: VastErrorCode, playhead: Int): Maybe<Response> {
    val url: String? = formatAdErrorUrl(ad, errorCode, playhead)
    return Maybe.just(Optional.fromNullable(url))
            .filter { it is Present }
            .map { (it as Present<String>).value }
            .flatMap { Rocket.get(it).create().toMaybe() }
            .subscribeOn(Schedulers.io())
}

/**
 * If the ad or its error URL is null, the result is null. The cache buster falls in
 * 10000000..18999999, and a missing asset URL becomes an empty string.
 */
fun formatAdErrorUrl(ad: Ad?, errorCode: VastErrorCode, playhead: Int): String? {
    return ad?.errorUrl?.replace(ERROR_CODE, errorCode.toString())
            ?.replace(CONTENT_PLAYHEAD, formatTime(playhead))
            ?.replace(CACHE_BUSTING, (Random().nextInt(9000000) + 10000000).toString())
            ?.replace(ASSET_URI, ad?.assetUrl ?: "")
            ?.replace(TIME_STAMP, timeFormat.format(Date()))
            ?: ad?.errorUrl
}

/**
 * Negative times are clamped to 0. For example, 3723004 gives 1 h, 62-60=2 min, 3723-120-3600=3 s
 * and 4 ms, so "01:02:03.004".
 */
fun formatTime(time: Int): String {
    val t = Math.max(time, 0).toLong()

    val hours = TimeUnit.MILLISECONDS.toHours(t)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(t) - TimeUnit.HOURS.toMinutes(hours)

    val seconds = TimeUnit.MILLISECONDS.toSeconds(t) - TimeUnit.MINUTES.toSeconds(minutes) - TimeUnit.HOURS.toSeconds(hours)
    val milliseconds = t - TimeUnit.SECONDS.toMillis(seconds) - TimeUnit.MINUTES.toMillis(minutes) - TimeUnit.HOURS.toMillis(hours)

    return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, milliseconds)
}

/**
 * Groups and ads are walked in order, and the sum is returned at the first ad equal to this one.
 * Example: an interactive A with duration 30000 and vpaid 10000, then a linear B, then this ad:
 * the result is 20000.
 */
fun Ad.interactiveAdsDurationForAdStart(ads: Ads): Int {
    val adBreak = getAdBreakForAd(ads)

    var interactiveAdsDuration = 0
    adBreak.adGroups?.forEach { adGroup ->
        adGroup.ads?.forEach {
            if (this == it) {
                return interactiveAdsDuration
            }
            if (it.isInteractive) {
                interactiveAdsDuration += it.assetDurationMinusActualDuration()
            }
        }
    }
    return interactiveAdsDuration
}

private fun interactiveAdsDurationForAdEnd(ad: Ad, ads: Ads): Int {
    val adBreak = ad.getAdBreakForAd(ads)

    var interactiveAdsDuration = 0
    adBreak.adGroups?.forEach { adGroup ->
        adGroup.ads?.forEach {
            if (ad == it) {
                // The matched ad's own extra time is added before returning, so an interactive C
                // adding 5000 after A would give 25000.
                return if(ad.isInteractive) {
                    interactiveAdsDuration += it.assetDurationMinusActualDuration()
                    interactiveAdsDuration
                }
                else {
                    interactiveAdsDuration
                }
            }
            if (it.isInteractive) {
                interactiveAdsDuration += it.assetDurationMinusActualDuration()
            }
        }
    }
    return interactiveAdsDuration
}

/**
 * Returns the first break that holds an ad equal to this one; otherwise it returns a break built
 * from an empty JSON object instead of null.
 */
fun Ad.getAdBreakForAd(ads: Ads): AdBreak{
    (ads.adBreaks?: emptyList()).forEach { adBreak ->
        (adBreak.adGroups?: emptyList()).forEach {
            (it.ads?: emptyList()).forEach { adInBreak ->
                if (this == adInBreak) {
                    return adBreak
                }
            }
        }
    }
    return AdBreak(JSONObject("{}"))
}

fun Ad.getAdType(): String {
    return when (adType) {
        Ad.AdType.VPAID_AD -> "vpaid"
        Ad.AdType.LINEAR_AD -> "video"
        Ad.AdType.NON_LINEAR_AD -> "display"
        else -> "blank"
    }
}

/**
 * The position is 1-based over all groups of the break, flattened. The match is on equal start and
 * end, not equality, so the first ad with the same times wins. The result is 0 when nothing
 * matches or there are no groups.
 */
fun Ad.index(ads: Ads): Int {
    var index = -1
    this.getAdBreakForAd(ads).adGroups?.flatMap {adGroup ->
        adGroup.ads?: emptyList()
    }?.let { adsInBreak ->
        index = adsInBreak.indexOfFirst { ad -> ad.start == this.start && ad.end == this.end }
    }
    return index + 1
}

/**
 * A null domain gives false, and the substring test is case-sensitive.
 */
fun Ad.isTrueXAd(): Boolean {
    return isInteractive && (domain?.contains("truex") == true)
}
