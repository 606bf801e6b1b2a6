/*
 * Holds one page layout built either from a JSON object or from an Android Parcel: scalar
 * descriptors, an optional playlist, show, collection and video, and lists of modules and themes.
 * The JSON constructor fills properties in a fixed order and stops at the first caught exception,
 * so properties not yet reached keep their defaults. writeToParcel and the Parcel constructor must
 * walk the properties in exactly the same order. equals, hashCode and toString cover all sixteen
 * properties, including resource, which the JSON constructor never sets.
 */
package com.evtetec.datg.nebula.pluto.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils.getTypedListFromJsonArray
import com.evtetec.datg.drax.JsonUtils.jsonArray
import com.evtetec.datg.drax.JsonUtils.jsonInt
import com.evtetec.datg.drax.JsonUtils.jsonObject
import com.evtetec.datg.drax.JsonUtils.jsonString
import com.evtetec.datg.drax.ParcelUtils.writeParcelList
import com.evtetec.datg.drax.ParcelUtils.writeParcelParcelable
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.pluto.model.module.LayoutModule
import java.lang.reflect.InvocationTargetException
import org.json.JSONException
import org.json.JSONObject

class Layout : Parcelable {

    companion object {

        @Suppress("UNUSED")
        @JvmField
        val CREATOR: Parcelable.Creator<Layout> = object : Parcelable.Creator<Layout> {
            override fun createFromParcel(source: Parcel): Layout =
                    Layout(source)

            override fun newArray(size: Int): Array<Layout?> =
                    arrayOfNulls(size)
        }

        /**
         * These keys are looked up exactly as written and are all lowercase. For example, the
         * display profile is read from displayprofile, not displayProfile.
         */
        private const val KEY_VERSION = "version"

        private const val KEY_TYPE = "type"

        private const val KEY_NAME = "name"

        private const val KEY_LANGUAGE = "language"

        private const val KEY_DISPLAY_PROFILE = "displayprofile"

        private const val KEY_DISTRIBUTION_CHANNEL = "distributionchannel"

        private const val KEY_COUNTRY = "country"

        private const val KEY_TITLE = "title"

        private const val KEY_MODULES = "modules"

        private const val KEY_PLAYLIST = "playlist"

        private const val KEY_ID = "id"

        private const val KEY_THEMES = "themes"

        private const val KEY_SHOW = "show"

        private const val KEY_COLLECTION = "collection"

        private const val KEY_VIDEO = "video"
    }

    var version: Int = 0
        private set

    var type: String? = null
        private set

    var name: String? = null
        private set

    var language: String? = null
        private set

    var displayProfile: String? = null
        private set

    var distributionChannel: String? = null
        private set

    var country: String? = null
        private set

    var title: String? = null
        private set

    var playlist: Playlist? = null
        private set

    /**
     * Unlike the other properties, modules has a public setter, so callers can replace the list.
     * Because equals and hashCode include it, replacing or mutating the list changes the layout's
     * hash while it sits in a hash-based collection.
     */
    var modules: MutableList<LayoutModule>? = null

    var themes: List<Theme>? = null
        private set

    var id: String? = null
        private set

    var show: Show? = null
        private set

    var collection: Collection? = null
        private set

    var video: Video? = null
        private set

    /**
     * This is assigned only from within this module. The JSON constructor leaves it null, and
     * parcelling carries it as the last string.
     */
    var resource: String? = null
        internal set

    /**
     * Scalars are read first, then the nested objects, then the modules and themes arrays. If a
     * caught exception occurs, assignments already made stay in place and the rest keep their
     * defaults. For example, a bad module entry leaves themes null.
     */
    constructor(json: JSONObject) {
        try {
            version = jsonInt(json, KEY_VERSION)
            id = jsonString(json, KEY_ID)
            type = jsonString(json, KEY_TYPE)
            name = jsonString(json, KEY_NAME)
            language = jsonString(json, KEY_LANGUAGE)
            displayProfile = jsonString(json, KEY_DISPLAY_PROFILE)
            distributionChannel = jsonString(json, KEY_DISTRIBUTION_CHANNEL)
            country = jsonString(json, KEY_COUNTRY)
            title = jsonString(json, KEY_TITLE)

            // A nested object is built only when its key is present, and an absent key leaves the
            // property null. Only playlist also checks that the fetched object is non-null before
            // building it.
            if (json.has(KEY_PLAYLIST)) {
                val playlistObjectData = jsonObject(json, KEY_PLAYLIST)
                playlist = if (playlistObjectData != null) Playlist(playlistObjectData) else null
            }
            if (json.has(KEY_SHOW)) {
                show = Show(jsonObject(json, KEY_SHOW))
            }
            if (json.has(KEY_COLLECTION)) {
                collection = Collection(jsonObject(json, KEY_COLLECTION))
            }
            if (json.has(KEY_VIDEO)) {
                video = Video(jsonObject(json, KEY_VIDEO))
            }

            val modulesJsonArray = jsonArray(json, KEY_MODULES)
            if (modulesJsonArray != null) {
                // One LayoutModule is built per array index, in order. An empty array yields an
                // empty list rather than null. A non-object entry makes getJSONObject throw
                // JSONException, which aborts the remaining parsing.
                modules = (0 until modulesJsonArray.length())
                        .map { modulesJsonArray.getJSONObject(it) }
                        .map { LayoutModule(it) }
                        .toMutableList()
            }

            // Themes come from the typed-list helper, given Theme::class.java. When there is no
            // themes array, the property is set to null explicitly.
            val themesJsonArray = jsonArray(json, KEY_THEMES)
            themes = if (themesJsonArray != null)
                getTypedListFromJsonArray(themesJsonArray, Theme::class.java)
            else
                null
        } catch (e: JSONException) {
            // Each caught exception type only passes its message to Groot.error. The constructor
            // then returns normally, so callers receive a partly filled object rather than an
            // exception.
            Groot.error("Error parsing Layout: " + e.message)
        } catch (e: InvocationTargetException) {
            Groot.error("Error parsing Layout: " + e.message)
        } catch (e: NoSuchMethodException) {
            Groot.error("Error parsing Layout: " + e.message)
        } catch (e: IllegalAccessException) {
            Groot.error("Error parsing Layout: " + e.message)
        } catch (e: InstantiationException) {
            Groot.error("Error parsing Layout: " + e.message)
        }
    }

    override fun describeContents(): Int = 0

    /**
     * Every property is compared by value, including resource and the module and theme lists. Two
     * layouts are therefore equal only if their nested objects and list elements also compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as Layout

        if (version != other.version) return false
        if (type != other.type) return false
        if (name != other.name) return false
        if (language != other.language) return false
        if (displayProfile != other.displayProfile) return false
        if (distributionChannel != other.distributionChannel) return false
        if (country != other.country) return false
        if (title != other.title) return false
        if (playlist != other.playlist) return false
        if (modules != other.modules) return false
        if (id != other.id) return false
        if (themes != other.themes) return false
        if (show != other.show) return false
        if (collection != other.collection) return false
        if (video != other.video) return false
        if (resource != other.resource) return false

        return true
    }

    /**
     * Each property is folded into the result with the 31 multiplier, using 0 for null. For
     * example, version 2 with a null type gives 31 * 2 + 0 = 62 before name is mixed in; Int
     * overflow simply wraps.
     */
    override fun hashCode(): Int {
        var result = version
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (language?.hashCode() ?: 0)
        result = 31 * result + (displayProfile?.hashCode() ?: 0)
        result = 31 * result + (distributionChannel?.hashCode() ?: 0)
        result = 31 * result + (country?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (playlist?.hashCode() ?: 0)
        result = 31 * result + (modules?.hashCode() ?: 0)
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (themes?.hashCode() ?: 0)
        result = 31 * result + (show?.hashCode() ?: 0)
        result = 31 * result + (collection?.hashCode() ?: 0)
        result = 31 * result + (video?.hashCode() ?: 0)
        result = 31 * result + (resource?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Layout(version=$version, type=$type, name=$name, language=$language, displayProfile=$displayProfile " +
                "distributionChannel=$distributionChannel country=$country, title=$title, modules=$modules, " +
                "playlist=$playlist, id=$id, themes=$themes, show=$show, collection=$collection, video=$video, " +
                "resource=$resource)"
    }

    /**
     * Strings go through writeString. The Parcel constructor reads each nullable object or list as
     * a presence byte, where 1 means present, followed by the value, so the helpers here must
     * produce that layout. The field order must match the reader exactly.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(version)
        dest.writeString(type)
        dest.writeString(name)
        dest.writeString(language)
        dest.writeString(displayProfile)
        dest.writeString(distributionChannel)
        dest.writeString(country)
        dest.writeString(title)
        writeParcelParcelable(dest, playlist, flags)
        writeParcelList(dest, modules)
        writeParcelList(dest, themes)
        // id is written after themes rather than in declaration order, so moving it also requires
        // moving the matching read.
        dest.writeString(id)
        writeParcelParcelable(dest, show, flags)
        writeParcelParcelable(dest, collection, flags)
        writeParcelParcelable(dest, video, flags)
        dest.writeString(resource)
    }

    /**
     * This mirrors writeToParcel step for step. Lists are refilled with readList into fresh
     * mutable lists, using each element class's class loader.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(source: Parcel) {
        version = source.readInt()
        type = source.readString()
        name = source.readString()
        language = source.readString()
        displayProfile = source.readString()
        distributionChannel = source.readString()
        country = source.readString()
        title = source.readString()
        // Any presence byte other than 1 counts as absent. In that case the value is not read, and
        // the next field follows directly.
        playlist = if (source.readByte() == 1.toByte())
            source.readParcelable<Playlist>(Playlist::class.java.classLoader)
        else
            null
        modules = if (source.readByte() == 1.toByte()) {
            val list = mutableListOf<LayoutModule>()
            source.readList(list, LayoutModule::class.java.classLoader)
            list
        } else {
            null
        }
        themes = if (source.readByte() == 1.toByte()) {
            val list = mutableListOf<Theme>()
            source.readList(list, Theme::class.java.classLoader)
            list
        } else {
            null
        }
        id = source.readString()
        show = if (source.readByte() == 1.toByte())
            source.readParcelable<Show>(Show::class.java.classLoader)
        else
            null
        collection = if (source.readByte() == 1.toByte())
            source.readParcelable<Collection>(Collection::class.java.classLoader)
        else
            null
        video = if (source.readByte() == 1.toByte())
            source.readParcelable<Video>(Video::class.java.classLoader)
        else
            null
        resource = source.readString()
    }
}
