/*
 * Describes a single program (episode, movie, sport or show) built from a JSON object, optionally
 * tied to a Tile, and moves it between Android components as a Parcelable. The JSON constructor
 * assigns fields one by one inside a single try. writeToParcel and the parcel constructor must
 * visit the fields in exactly the same order, and each nullable nested parcelable is preceded by a
 * marker byte. show and tile take no part in equality, hashing or parceling, so an unparceled
 * Program has neither.
 */
package com.evtetec.datg.nebula.pluto.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.DateUtils
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

class Program : Parcelable {

    /**
     * Written only by the tile setter: it is the ShowTile's show, or null for any other tile.
     */
    var show: Show? = null
        private set

    var tile: Tile? = null
        /**
         * Assigning null also sets show to null.
         */
        internal set(tile) {
            field = tile
            // Only show tiles carry a show; any other tile clears it
            show = (tile as? ShowTile)?.show
        }

    var tmsid: String? = null
        private set
    var title: String? = null
        private set
    var showTitle: String? = null
        private set
    var description: String? = null
        private set
    var tvrating: String? = null
        private set
    var tvRatingDescriptors: List<String>? = null
        private set
    /**
     * Unlike most fields, this one, regulation and episodeOrigin are publicly writable. Because
     * hashCode uses them, changing one while the Program sits in a hash-based collection breaks
     * lookups.
     */
    var indicativeClassification: String? = null
    var originalAirTime: Date? = null
        private set
    var showId: String? = null
        private set
    var videoId: String? = null
        private set
    var season: String? = null
        private set
    var episode: String? = null
        private set
    var type: Type? = null
        private set
    var images: ImageBundle? = null
        private set
    var resource: String? = null
        private set
    var link: Link? = null
        private set
    var regulation: Regulation? = null
    var episodeOrigin: String? = null

    @Suppress("RedundantVisibilityModifier")
    public constructor(json: JSONObject) {
        // If any read throws, the catch logs it. Fields assigned before the failure keep their
        // values, and every later one stays null.
        try {
            tmsid = JsonUtils.jsonString(json, KEY_TMSID)
            title = JsonUtils.jsonString(json, KEY_TITLE)
            showTitle = JsonUtils.jsonString(json, KEY_SHOW_TITLE)
            description = JsonUtils.jsonString(json, KEY_DESCRIPTION)
            tvrating = JsonUtils.jsonString(json, KEY_TVRATING)
            indicativeClassification = JsonUtils.jsonString(json, KEY_INDICATIVE_CLASSIFICATION)
            // The pattern expects a numeric zone offset, e.g. 2020-01-31T20:00:00-0500. A new
            // formatter is made on each construction, so none is shared between threads.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            originalAirTime = DateUtils.getDateFromString(JsonUtils.jsonString(json, KEY_ORIGINAL_AIRTIME), dateFormat)
            showId = JsonUtils.jsonString(json, KEY_SHOW_ID)
            videoId = JsonUtils.jsonString(json, KEY_VIDEO_ID)
            season = JsonUtils.jsonString(json, KEY_SEASON)
            episode = JsonUtils.jsonString(json, KEY_EPISODE)
            // An unknown or absent type string gives null instead of an error.
            type = Type.typeFromString(JsonUtils.jsonString(json, KEY_TYPE))
            // Each nested object is built only when its key yields a value; otherwise the field
            // stays null.
            val imageArray = JsonUtils.jsonArray(json, KEY_IMAGES)
            if (imageArray != null) {
                images = ImageBundle(imageArray)
            }
            resource = JsonUtils.jsonString(json, KEY_RESOURCE)
            episodeOrigin = JsonUtils.jsonString(json, KEY_SHOW_ORIGIN)
            val linkObject = JsonUtils.jsonObject(json, KEY_LINK)
            if (linkObject != null) {
                link = Link(linkObject)
            }
            val regulationObject = JsonUtils.jsonObject(json, KEY_REGULATION)
            if (regulationObject != null) {
                regulation = Regulation(regulationObject)
            }
            val jsonArray = JsonUtils.jsonArray(json, KEY_TV_RATING_DESCRIPTORS)

            if (jsonArray != null) {
                // Each index is converted with getString. Any JSONException lands in the catch
                // below and leaves tvRatingDescriptors null. Since this is the last step, all
                // other fields are already set by then.
                tvRatingDescriptors = (0 until jsonArray.length()).map { jsonArray.getString(it) }.toList()
            }
        } catch (e: JSONException) {
            Groot.error("Error parsing Program: ${e.message}", e)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class check; a null other fails through the safe call.
        if (Program::class.java != other?.javaClass) return false

        other as Program

        // Compares every parsed field, but not show or tile.
        if (tmsid != other.tmsid) return false
        if (title != other.title) return false
        if (showTitle != other.showTitle) return false
        if (description != other.description) return false
        if (tvrating != other.tvrating) return false
        if (tvRatingDescriptors != other.tvRatingDescriptors) return false
        if (indicativeClassification != other.indicativeClassification) return false
        if (originalAirTime != other.originalAirTime) return false
        if (showId != other.showId) return false
        if (videoId != other.videoId) return false
        if (season != other.season) return false
        if (episode != other.episode) return false
        if (type != other.type) return false
        if (images != other.images) return false
        if (resource != other.resource) return false
        if (link != other.link) return false
        if (regulation != other.regulation) return false
        return episodeOrigin == other.episodeOrigin
    }

    /**
     * Uses the same fields as equals, each folded in with a multiplier of 31, and null adds 0. For
     * example, if only tmsid is "a", the result is 97 times 31 to the 17th power, wrapping on Int
     * overflow.
     */
    override fun hashCode(): Int {
        var result = tmsid?.hashCode() ?: 0
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (showTitle?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (tvrating?.hashCode() ?: 0)
        result = 31 * result + (tvRatingDescriptors?.hashCode() ?: 0)
        result = 31 * result + (indicativeClassification?.hashCode() ?: 0)
        result = 31 * result + (originalAirTime?.hashCode() ?: 0)
        result = 31 * result + (showId?.hashCode() ?: 0)
        result = 31 * result + (videoId?.hashCode() ?: 0)
        result = 31 * result + (season?.hashCode() ?: 0)
        result = 31 * result + (episode?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (images?.hashCode() ?: 0)
        result = 31 * result + (resource?.hashCode() ?: 0)
        result = 31 * result + (link?.hashCode() ?: 0)
        result = 31 * result + (regulation?.hashCode() ?: 0)
        result = 31 * result + (episodeOrigin?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Null strings print as 'null' in quotes, so an empty value shows as '' and a missing one
        // as 'null'.
        return "Program(tmsid='$tmsid', title='$title', showTitle='$showTitle', description='$description', " +
                "tvrating='$tvrating', tvRatingDescriptors=`$tvRatingDescriptors`, " +
                "indicativeClassification='$indicativeClassification', originalAirTime='$originalAirTime', " +
                "showId='$showId', videoId='$videoId', season='$season', episode='$episode', type='$type', " +
                "images='$images', resource='$resource', link=$link, regulation=$regulation, " +
                "showOrigin=$episodeOrigin)"
    }

    /**
     * value is the string matched in JSON and also the form in which the type is parceled.
     */
    enum class Type(val value: String) {
        EPISODE("episode"),
        MOVIE("movie"),
        SPORT("sport"),
        SHOW("show");

        companion object {
            @Suppress("RedundantVisibilityModifier")
            public fun typeFromString(type: String?): Program.Type? {
                for (programType in Type.values()) {
                    if (programType.value.equals(type, ignoreCase = true)) {
                        return programType
                    }
                }

                return null
            }
        }
    }

    /**
     * The order of these writes is the parcel format. The parcel constructor reads in exactly this
     * order, so a new field must go at the same position in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(tmsid)
        writeString(title)
        writeString(showTitle)
        writeString(description)
        writeString(tvrating)
        writeStringList(tvRatingDescriptors)
        writeString(indicativeClassification)
        // readDate in the parcel constructor must consume exactly what this writes, including when
        // the date is null.
        ParcelUtils.writeDate(parcel, originalAirTime)
        writeString(showId)
        writeString(videoId)
        writeString(season)
        writeString(episode)
        // Written as its string value and mapped back through typeFromString, so a null type comes
        // back as null.
        writeString(type?.value)
        // The incoming flags are passed on to each nested parcelable.
        ParcelUtils.writeParcelParcelable(parcel, images, flags)
        writeString(resource)
        ParcelUtils.writeParcelParcelable(parcel, link, flags)
        ParcelUtils.writeParcelParcelable(parcel, regulation, flags)
        writeString(episodeOrigin)
    }

    /**
     * Mirrors writeToParcel field for field. tile and show are not in the parcel, so they stay
     * null.
     */
    constructor(parcel: Parcel) {
        tmsid = parcel.readString()
        title = parcel.readString()
        showTitle = parcel.readString()
        description = parcel.readString()
        tvrating = parcel.readString()
        tvRatingDescriptors = parcel.createStringArrayList()
        indicativeClassification = parcel.readString()
        originalAirTime = ParcelUtils.readDate(parcel)
        showId = parcel.readString()
        videoId = parcel.readString()
        season = parcel.readString()
        episode = parcel.readString()
        type = Type.typeFromString(parcel.readString())
        // A marker byte of 1 precedes each parcelable that was written as non-null
        images = if (parcel.readByte().toInt() == 1) parcel.readParcelable<ImageBundle>(ImageBundle::class.java.classLoader) else null
        resource = parcel.readString()
        link = if (parcel.readByte().toInt() == 1) parcel.readParcelable<Link>(Link::class.java.classLoader) else null
        regulation = if (parcel.readByte().toInt() == 1) parcel.readParcelable<Regulation>(Regulation::class.java.classLoader) else null
        episodeOrigin = parcel.readString()
    }

    override fun describeContents() = 0

    companion object {
        private const val KEY_TMSID = "tmsid"
        private const val KEY_TITLE = "title"
        private const val KEY_SHOW_TITLE = "showTitle"
        private const val KEY_DESCRIPTION = "description"
        private const val KEY_TVRATING = "tvrating"
        private const val KEY_TV_RATING_DESCRIPTORS = "tvratingDescriptors"
        private const val KEY_INDICATIVE_CLASSIFICATION = "indicativeClassification"
        private const val KEY_ORIGINAL_AIRTIME = "originalAirtime"
        private const val KEY_SHOW_ID = "show"
        private const val KEY_VIDEO_ID = "video"
        private const val KEY_SEASON = "season"
        private const val KEY_EPISODE = "episode"
        private const val KEY_TYPE = "type"
        private const val KEY_IMAGES = "images"
        private const val KEY_RESOURCE = "resource"
        private const val KEY_LINK = "link"
        private const val KEY_REGULATION = "regulation"
        private const val KEY_SHOW_ORIGIN = "episodeOrigin"

        @JvmField
        public val CREATOR: Parcelable.Creator<Program> = object : Parcelable.Creator<Program> {
            override fun createFromParcel(parcel: Parcel) = Program(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Program>(size)
        }
    }
}
