/*
 * Stateless helpers for the player. They name the device, build thumbnail URLs from asset
 * metadata, and read the advertising id and limit-ad-tracking state through Play Services or
 * secure settings. They also map stream time to content time around ad breaks, run work on the
 * main thread, pick stream properties from the DRM encoding, and turn numeric rating codes into
 * labels. The helpers share no mutable state; the private constants are used only by the rating
 * translators. translateRating tries the movie code first and falls back to the TV code.
 */
package com.evtetec.datg.novacorps.player.util

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.ads.model.AdBreak
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.nebula.entitlement.model.PlayManifest
import com.evtetec.datg.novacorps.player.ad.InteractiveAdAdjustedTiming
import com.evtetec.datg.walkman.Walkman
import com.evtetec.datg.walkman.model.AssetInfo
import com.evtetec.datg.walkman.model.Metadata
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.math.floor
import kotlin.math.max

internal object Util {
    /**
     * TV rating codes as read from AssetInfo.tvRating; translateTVRating maps each one to its
     * label.
     */
    private const val TV_Y: Int = 1
    private const val TV_Y7: Int = 2
    private const val TV_G: Int = 3
    private const val TV_PG: Int = 4
    private const val TV_14: Int = 5
    private const val TV_MA: Int = 6
    private const val TV_NR: Int = 7

    /**
     * Movie rating codes for AssetInfo.movieRating; they reuse the same numbers as the TV codes,
     * so the field a value comes from decides its meaning.
     */
    private const val MV_G: Int = 1
    private const val MV_PG: Int = 2
    private const val MV_PG_13: Int = 3
    private const val MV_R: Int = 4
    private const val MV_NC_17: Int = 5
    private const val MV_X: Int = 6
    private const val MV_NR: Int = 7

    /**
     * The manufacturer is not repeated when the model already begins with it; otherwise the two
     * are joined with a space.
     */
    internal fun deviceType(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model != null && model.startsWith(manufacturer)) model else "$manufacturer $model"
    }

    /**
     * Integer-divides the millisecond position to whole seconds, divides by sliceDuration and
     * floors the result to get the thumbnail index. The index is then written as uppercase hex,
     * zero-padded to eight digits after thumbnailPrefix. Example: position 95500 and sliceDuration
     * 10 give 95/10 = 9.5, floored to 9, so the URL ends in "00000009.jpg"; index 26 ends in
     * "0000001A.jpg". Ads and missing asset info give "".
     */
    fun generateThumbnailUrl(position: Int, metadata: Metadata?): String {
        if (metadata?.assetInfo?.isAd == true) return ""
        return metadata?.assetInfo?.let { assetInfo ->
            val index = floor((position / 1000).toDouble() / assetInfo.sliceDuration).toInt()
            val hex = Integer.toHexString(index)
            "${assetInfo.thumbnailPrefix}${"00000000".substring(hex.length)}${hex.toUpperCase()}.jpg"
        } ?: ""
    }

    /**
     * Returns "1" when ad tracking is allowed, "0" when it is limited, and null when the state
     * cannot be read. With Play Services the advertising info is queried and any exception is
     * logged, giving null. Other devices read the "limit_ad_tracking" secure setting, where 0
     * means tracking is allowed.
     */
    internal fun getAdTrackingValue(context: Context): String? {
        val googlePlayAPIResp = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        when (googlePlayAPIResp) {
            // getting limit ad tracking status for Android phones
            ConnectionResult.SUCCESS,
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> {
                return try {
                    val advertisingIdInfo =
                        AdvertisingIdClient.getAdvertisingIdInfo(context)
                            ?: return null
                    if (advertisingIdInfo.isLimitAdTrackingEnabled) "0" else "1"
                } catch (e: Exception) {
                    Groot.warn("LimitAdTracking",
                        "Not able to retrieve limit_ad_tracking from Play Services.", e)
                    null
                }
            }

            else -> {
                // getting limit ad tracking status for Kindle devices
                try {
                    val limit_ad_tracking =
                        Settings.Secure.getInt(context.contentResolver, "limit_ad_tracking")
                    return if (limit_ad_tracking == 0) "1" else "0"
                } catch (e: Settings.SettingNotFoundException) {
                    Groot.warn("LimitAdTracking",
                        "Not able to retrieve limit_ad_tracking.")
                }
            }
        }

        return null
    }

    /**
     * Starts from Guardians.swId or a fresh random UUID. With Play Services this becomes the
     * advertising id ("" when the info has no id), and it is kept if the lookup throws. On other
     * devices the starting value is returned when "limit_ad_tracking" is nonzero; otherwise the
     * "advertising_id" secure setting is used.
     */
    fun getAdvertisingId(context: Context): String {
        var advertisingId: String = Guardians.swId ?: UUID.randomUUID().toString()

        val googlePlayAPIResp = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        when (googlePlayAPIResp) {
            // getting advertising Id for Android phones
            ConnectionResult.SUCCESS,
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> {
                try {
                    val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    advertisingId = advertisingIdInfo?.id ?: ""
                } catch (e: Exception) {
                    Groot.warn("AdvertisingId",
                        "Not able to retrieve advertising Id from Play Services.", e)
                }
            }

            else -> {
                // getting advertising Id for Kindle devices
                try {
                    val ad_tracking =
                        Settings.Secure.getInt(context.contentResolver, "limit_ad_tracking")
                    if (ad_tracking != 0) {
                        return advertisingId
                    }
                    advertisingId = Settings.Secure.getString(context.contentResolver,
                        "advertising_id")
                } catch (e: Settings.SettingNotFoundException) {
                    Groot.warn("AdvertisingId",
                        "Not able to retrieve advertising Id for Kindle.")
                }

            }
        }

        return advertisingId
    }

    /**
     * Subtracts the ad time that lies before streamPosition. Breaks are walked in list order, and
     * the loop stops at the first break that starts after the position, so the list must be sorted
     * by start. A passed break removes its adjusted duration; a break still playing removes only
     * its elapsed part, so a position inside an ad maps to the content point where the break
     * began. Example: a break at 60000 with adjusted end 90000 and duration 30000 maps 100000 to
     * 70000 and 75000 to 60000. The result is clamped at 0 and converted from ms, so SECONDS gives
     * 70.
     */
    fun getContentPositionFromStreamPosition(adBreaks: List<AdBreak>?,
                                             streamPosition: Int,
                                             interactiveAdAdjustedTiming: InteractiveAdAdjustedTiming,
                                             targetUnit: TimeUnit = TimeUnit.MILLISECONDS): Int {
        if ((adBreaks?.size ?: 0) >= 1) {
            var contentPosition = streamPosition
            for (adBreak in adBreaks!!) {
                if (streamPosition >= adBreak.start) {
                    contentPosition -= if (streamPosition >= interactiveAdAdjustedTiming.getAdBreakAdjustedEndPosition(adBreak)) {
                        interactiveAdAdjustedTiming.getAdBreakAdjustedDuration(adBreak)
                    } else {
                        streamPosition - adBreak.start
                    }
                } else {
                    break
                }
            }
            return targetUnit.convert(max(contentPosition, 0).toLong(), TimeUnit.MILLISECONDS).toInt()
        }
        return targetUnit.convert(max(streamPosition, 0).toLong(), TimeUnit.MILLISECONDS).toInt()

    }

    /**
     * Runs the work at once when already on the main thread; otherwise posts it to the main
     * looper, so it runs later and the caller does not wait.
     */
    fun runOnUi(work: () -> Unit) {
        val loop = Looper.getMainLooper()
        if (loop.thread == Thread.currentThread()) {
            work.invoke()
        } else {
            Handler(Looper.getMainLooper()).post { work.invoke() }
        }
    }

    /**
     * The DRM encoding is lowercased, so "Widevine" also selects the DASH properties; any other
     * value, or no DRM data, selects HLS.
     */
    fun translateAssetProperties(manifest: PlayManifest) : Map<Any?, Any?> {
        val drmEncoding: String? = manifest.drmData?.drmEncoding?.toLowerCase()
        return when (drmEncoding) {
            "widevine" -> Walkman.UPLYNK_WIDEVINE_DASH
            else -> Walkman.UPLYNK_HLS
        }
    }

    /**
     * The movie rating wins. Only when it translates to "N/A" (a missing asset gives -1) do the TV
     * rating and its flags decide the label.
     */
    internal fun translateRating(assetInfo: AssetInfo?): String {
        val movieRating = translateMovieRating(assetInfo?.movieRating ?: -1)
        return if (movieRating == "N/A") translateTVRating(assetInfo?.tvRating
            ?: -1, assetInfo?.ratingFlags
            ?: -1) else movieRating
    }

    /**
     * True when new lies within 200 of current, both ends inclusive; the Long bounds cannot
     * overflow near the Int limits. Example: current 1000 accepts 800 through 1200.
     */
    fun checkWithinRefreshRange(current: Int, new: Int): Boolean {
        val (lowerValue, upperValue) = (current - 200L) to (current + 200L)
        return new in lowerValue..upperValue
    }

    internal fun translateMovieRating(movieRating: Int): String {
        return when (movieRating) {
            MV_G -> "G"
            MV_PG -> "PG"
            MV_PG_13 -> "PG-13"
            MV_R -> "R"
            MV_NC_17 -> "NC-17"
            MV_X -> "X"
            MV_NR -> "NR"
            else -> "N/A"
        }
    }

    internal fun translateTVRating(tvRating: Int, ratingFlags: Int): String {
        // Only the exact flags value 4 adds the "-FV" suffix, and only to TV-Y7; -1 stands for no
        // flags.
        val violenceConstituent = if (ratingFlags == -1) false else ratingFlags == 4
        return when (tvRating) {
            TV_Y -> "TV-Y"
            TV_Y7 -> if (violenceConstituent) "TV-Y7-FV" else "TV-Y7"
            TV_G -> "TV-G"
            TV_PG -> "TV-PG"
            TV_14 -> "TV-14"
            TV_MA -> "TV-MA"
            TV_NR -> "NR"
            else -> "N/A"
        }
    }
}
