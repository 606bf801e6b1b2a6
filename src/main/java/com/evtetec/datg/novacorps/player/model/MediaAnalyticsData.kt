/*
 * Carries analytics data for a media item across Android Parcels: an optional Video plus feed and
 * channel fields. writeToParcel stores the fields in a fixed order, and CREATOR rebuilds the
 * object through the Parcel constructor, which reads them back in that same order. The derived
 * properties read through to the wrapped video and return null when there is no video.
 */
package com.evtetec.datg.novacorps.player.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.nebula.pluto.model.Video
import java.util.Date

/**
 * video is private, so callers reach its data only through the read-through getters below.
 */
data class MediaAnalyticsData(
        private val video: Video? = null,
        val feedTypeLocale: String? = null,
        val feedTypeTimeDelay: String? = null,
        val channelAnalyticsId : String? = null,
        val isNrf: Boolean = false) : Parcelable {


    /**
     * Reads must follow the exact order writeToParcel writes: video, the three strings, then isNrf.
     */
    constructor(parcel: Parcel) : this(
            parcel.readParcelable(Video::class.java.classLoader),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readByte() != 0.toByte())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(video, flags)
        parcel.writeString(feedTypeLocale)
        parcel.writeString(feedTypeTimeDelay)
        parcel.writeString(channelAnalyticsId)
        // The boolean is stored as byte 1 or 0, and the constructor treats any nonzero byte as
        // true.
        parcel.writeByte(if (isNrf) 1 else 0)
    }

    override fun describeContents(): Int {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MediaAnalyticsData> = object : Parcelable.Creator<MediaAnalyticsData> {
            override fun createFromParcel(source: Parcel): MediaAnalyticsData {
                return MediaAnalyticsData(source)
            }

            override fun newArray(size: Int): Array<MediaAnalyticsData?> {
                return arrayOfNulls(size)
            }
        }
    }

    val airTime: Date?
        get() = video?.airTime
    val availableDate: Date?
        get() = video?.availableDate
    val dayPart: String?
        get() = video?.show?.daypart
    val episodeNumber: String?
        get() = video?.episodeNumber
    val genre: String?
        get() = video?.show?.genre
    val language: String?
        get() = video?.show?.language
    val rating: String?
        get() = video?.rating?.value
    val seasonNumber: String?
        get() = video?.seasonNumber
    /**
     * trackTitle is preferred, and the show's plain title is used only when trackTitle is null.
     */
    val showName: String?
        get() = video?.show?.trackTitle ?: video?.show?.title
    val title: String?
        get() = video?.title
    val videoEpisodeDuration: Int?
        get() = video?.duration
    val videoId: String?
        get() = video?.id
    val videoPrefix: String?
        get() = video?.show?.showPrefix
    val videoTmsId: String?
        get() = video?.tmsId
    /**
     * This is null when there is no video, which differs from an explicit false.
     */
    val isDigitalOnly: Boolean?
        get() = video?.isDigitalOnly

}
