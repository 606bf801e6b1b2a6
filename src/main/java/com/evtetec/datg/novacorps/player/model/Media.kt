/*
 * Media describes one playable item (a video, channel, event or game, keyed by id) that can be
 * passed between Android components as a Parcelable. It turns itself into ad request parameters
 * and entitlement request parameters. Both conversions pick a builder and an id or media-type
 * setting from contentType, then chain the same kind of shared fields. Device values come from
 * Util and the Context, and app-wide values come from Guardians. Parceling, equality, hashing and
 * toString all cover the same thirteen constructor values, and the parcel constructor must read
 * them in the order writeToParcel writes them.
 */
package com.evtetec.datg.novacorps.player.model

import android.content.Context
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.readParcelEnum
import com.evtetec.datg.drax.writeParcelEnum
import com.evtetec.datg.nebula.ads.AdParams
import com.evtetec.datg.nebula.config.Guardians
import com.evtetec.datg.nebula.config.model.AccessLevel
import com.evtetec.datg.nebula.config.model.Brand
import com.evtetec.datg.nebula.entitlement.param.EntitlementParams
import com.evtetec.datg.nebula.geo.model.Geo
import com.evtetec.datg.novacorps.auth.models.AuthorizationToken
import com.evtetec.datg.novacorps.player.PlayerIdManager
import com.evtetec.datg.novacorps.player.extension.nielsenAppId
import com.evtetec.datg.novacorps.player.extension.nielsenEnabled
import com.evtetec.datg.novacorps.player.util.Util

/**
 * The class is open, so subclasses inherit equals and hashCode over these thirteen values unless
 * they override them.
 */
open class Media(
    val contentType: ContentType,
    val id: String,
    val title: String?,
    val assetUrl: String?,
    val type: String?,
    val accessLevel: AccessLevel?,
    val rating: String?,
    val showId: String?,
    val affiliateId: String?,
    val brand: Brand?,
    val showPrefix: String? = null,
    val analyticsData: MediaAnalyticsData? = null,
    val channelName: String? = null
) : Parcelable {

    @JvmOverloads
    fun toAdParams(
        context: Context,
        mvpdId: String? = null,
        playlistId: String? = null,
        cbpToken: String? = null,
        geo: Geo? = null,
        videoPlayerSize: String? = null,
        palNonce: String? = null
    ): AdParams {
        // The when is used as an expression, so it must cover every ContentType; adding an enum
        // value will not compile until both conversion methods get a branch.
        return when (contentType) {
            ContentType.VIDEO -> AdParams
                .Builder(AdParams.ContentType.VIDEO)
                .videoId(id)

            ContentType.CHANNEL -> AdParams
                .Builder(AdParams.ContentType.CHANNEL)
                .channelId(id)

            ContentType.EVENT -> AdParams
                .Builder(AdParams.ContentType.EVENT)
                .eventId(id)

            ContentType.GAME -> AdParams
                .Builder(AdParams.ContentType.GAME)
                .gameId(id)
                .type(type)
        }
            .adId(Util.getAdvertisingId(context))
            .adTracking(Util.getAdTrackingValue(context))
            .showId(showId)
            .mvpdId(mvpdId)
            .playlistId(playlistId)
            .affiliateId(affiliateId ?: geo?.currentAffiliate?.id)
            .appName(Guardians.brand?.appName)
            .cbpToken(cbpToken)
            .deviceOS(Build.VERSION.RELEASE)
            .deviceType(Util.deviceType())
            .bundleId(context.packageName)
            .videoPlayerSize(videoPlayerSize)
            .nielsenAppId(Guardians.nielsenAppId)
            .palNonce(palNonce)
            .build()
    }

    /**
     * Without a context, adId and adTracking are null and bundleId comes only from the bundleId
     * argument. Values from the token win over arguments: token.mvpd is used before mvpdId.
     * Because geo is non-null here, zip code, latitude and longitude are always sent, and the
     * affiliate falls back to geo.currentAffiliate.id without a null check.
     */
    @JvmOverloads
    fun toEntitlementParams(
        context: Context? = null,
        token: AuthorizationToken?,
        geo: Geo,
        streamQuality: StreamQuality,
        mvpdId: String? = null,
        locale: EntitlementParams.Locale? = null,
        preAuthChannels: List<Brand>? = null,
        playlistId: String? = null,
        cbpToken: String? = null,
        videoPlayerSize: String? = null,
        tokenType: String? = DEFAULT_TOKEN_TYPE,
        bundleId: String? = null,
        unid: String? = null,
        parentalPin: String? = null,
        adsTargetBrand: String? = null,
        frequencyCappingId: String? = null,
        collectionId: String? = null,
        hdcpLevel: String? = null,
        hashedIp: String? = null,
        isAutoplay: Boolean = false,
        palNonce: String? = null
        ): EntitlementParams {
        // VIDEO and GAME send the media's own type as mediaType, CHANNEL sends "live" and EVENT
        // sends "event". For every type, id is sent both as mediaId and as liveAiringId. Unlike
        // toAdParams, the Nielsen app id is only included when Guardians.nielsenEnabled is true.
        return when (contentType) {
            ContentType.VIDEO -> EntitlementParams.Builder()
                .mediaType(type)

            ContentType.CHANNEL -> EntitlementParams.Builder()
                .mediaType("live")

            ContentType.EVENT -> EntitlementParams.Builder()
                .mediaType("event")

            ContentType.GAME -> EntitlementParams.Builder()
                .mediaType(type)
        }
            .mediaId(id)
            .adId(if (context != null) Util.getAdvertisingId(context) else null)
            .adTracking(if (context != null) Util.getAdTrackingValue(context) else null)
            .mvpdId(token?.mvpd ?: mvpdId)
            .playlistId(playlistId)
            .adobeRequestorId(token?.requestor)
            .adobeResourceId(token?.resource)
            .token(token?.base64DecodedToken)
            .preferredBitrate(streamQuality.level)
            .zipCode(geo.zipCode)
            .latitude(geo.latitude)
            .longitude(geo.longitude)
            .affiliateId(affiliateId ?: geo.currentAffiliate.id)
            .appName(Guardians.brand?.appName)
            .locale(locale)
            .hlsver(HLS_VERSION)
            .preAuthChannels(preAuthChannels)
            .cbpToken(cbpToken)
            .deviceOS(Build.VERSION.RELEASE)
            .deviceType(Util.deviceType())
            .bundleId(bundleId ?: context?.packageName)
            .videoPlayerSize(videoPlayerSize)
            .tokenType(tokenType)
            .nielsenAppId(if (Guardians.nielsenEnabled) Guardians.nielsenAppId else null)
            .unid(unid)
            .parentalPin(parentalPin)
            .adsTargetBrand(adsTargetBrand)
            .frequencyCappingId(frequencyCappingId)
            .playerId(PlayerIdManager.getPlayerId(context))
            .liveAiringId(id)
            .collectionId(collectionId)
            .hdcpLevel(hdcpLevel)
            .hashedIp(hashedIp)
            .isAutoplay(isAutoplay)
            .palNonce(palNonce)
            .build()
    }

    /**
     * id and assetUrl are wrapped in quotes, so a null assetUrl prints as 'null' while other nulls
     * print bare.
     */
    override fun toString(): String {
        return "Media(contentType=$contentType, id='$id', title=$title, assetUrl='$assetUrl', type=$type, accessLevel=$accessLevel, rating=$rating, showId=$showId, affiliateId=$affiliateId, brand=$brand, showPrefix=$showPrefix, analyticsData=${analyticsData}channelName=$channelName)"
    }

    /**
     * Fields are read in the same order writeToParcel writes them. If contentType is missing it
     * defaults to VIDEO, and a missing id becomes an empty string, so reading a parcel never
     * throws on these nulls. For brand, the enum type is inferred as Brand from the constructor
     * parameter.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelEnum<ContentType>() ?: ContentType.VIDEO,
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelEnum<AccessLevel>(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelEnum(),
        parcel.readString(),
        parcel.readParcelable(MediaAnalyticsData::class.java.classLoader),
        parcel.readString()
    )

    /**
     * Reordering or adding a write without the matching change in the parcel constructor shifts
     * every later read. analyticsData is written as a nested Parcelable and passes the incoming
     * flags on.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelEnum(contentType)
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(assetUrl)
        parcel.writeString(type)
        parcel.writeParcelEnum(accessLevel)
        parcel.writeString(rating)
        parcel.writeString(showId)
        parcel.writeString(affiliateId)
        parcel.writeParcelEnum(brand)
        parcel.writeString(showPrefix)
        parcel.writeParcelable(analyticsData, flags)
        parcel.writeString(channelName)
    }

    /**
     * Returning 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            // The is-check accepts any Media subclass, so a subclass instance with equal values
            // compares equal to a plain Media.
            other !is Media -> false
            else -> {
                // Every constructor value takes part, matching the fields folded into hashCode, so
                // equal objects hash alike.
                contentType == other.contentType
                        && id == other.id
                        && title == other.title
                        && assetUrl == other.assetUrl
                        && type == other.type
                        && accessLevel == other.accessLevel
                        && rating == other.rating
                        && showId == other.showId
                        && affiliateId == other.affiliateId
                        && brand == other.brand
                        && showPrefix == other.showPrefix
                        && analyticsData == other.analyticsData
                        && channelName == other.channelName
            }
        }
    }

    /**
     * This is the usual multiply-by-31 fold, and a null field adds 0. For example, if everything
     * after id is null, each of the eleven later steps only multiplies the running result by 31,
     * with Int overflow wrapping silently.
     */
    override fun hashCode(): Int {
        var result = contentType.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (assetUrl?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (accessLevel?.hashCode() ?: 0)
        result = 31 * result + (rating?.hashCode() ?: 0)
        result = 31 * result + (showId?.hashCode() ?: 0)
        result = 31 * result + (affiliateId?.hashCode() ?: 0)
        result = 31 * result + (brand?.hashCode() ?: 0)
        result = 31 * result + (showPrefix?.hashCode() ?: 0)
        result = 31 * result + (analyticsData?.hashCode() ?: 0)
        result = 31 * result + (channelName?.hashCode() ?: 0)
        return result
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android looks up when it
     * rebuilds a Media from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Media> {
        override fun createFromParcel(parcel: Parcel): Media {
            return Media(parcel)
        }

        /**
         * The array starts out all null, and the parcel framework fills it.
         */
        override fun newArray(size: Int): Array<Media?> {
            return arrayOfNulls(size)
        }

        /**
         * This value is sent as hlsver in every entitlement request.
         */
        private const val HLS_VERSION = "6"

        /**
         * This is the default tokenType for toEntitlementParams; explicitly passing null sends no
         * token type.
         */
        const val DEFAULT_TOKEN_TYPE = "ap"
    }

    /**
     * Each value has its own branch in both toAdParams and toEntitlementParams, and VIDEO is the
     * fallback when a parcel has no content type.
     */
    enum class ContentType {
        GAME,
        VIDEO,
        CHANNEL,
        EVENT,
    }
}
