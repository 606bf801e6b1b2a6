/*
 * Holds the common fields of a layout module and converts them from JSON and to and from a Parcel;
 * subclasses append their own data after these fields. The JSON constructor reads each field in
 * turn and can recurse into nested modules, while the Parcel constructor must read fields in
 * exactly the order writeToParcel writes them. equals and hashCode cover every property, including
 * error, which neither construction path sets.
 */
package com.evtetec.datg.nebula.pluto.model.module

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.drax.ParcelUtils
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.nebula.pluto.model.LayoutModuleType
import org.json.JSONException
import org.json.JSONObject

open class LayoutModule : Parcelable {
    var version: Int = 0
        private set
    var id: String? = null
        private set
    var type: LayoutModuleType? = null
        internal set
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
    var selected: Boolean = false
        internal set
    var resource: String? = null
    var condition: Condition? = null
        internal set
    var modules: MutableList<LayoutModule>? = null
        internal set
    /**
     * Set only through the internal setter and neither parsed nor parceled here, so a parceled
     * copy starts with null.
     */
    var error: Oops? = null
        internal set

    /**
     * Reads the fields in writeToParcel's order. A change to either side must be mirrored on the
     * other, or every later field is read from the wrong offset.
     */
    constructor(source: Parcel) {
        version = source.readInt()
        id = source.readString()
        // A negative int stands for a null type. Any other value is used as an index into
        // LayoutModuleType.values(), so reordering that enum changes what parceled data decodes
        // to.
        type = source.readInt().let { if (it < 0) null else LayoutModuleType.values()[it] }
        name = source.readString()
        language = source.readString()
        displayProfile = source.readString()
        distributionChannel = source.readString()
        country = source.readString()
        title = source.readString()
        selected = ParcelUtils.readBoolean(source) ?: false
        resource = source.readString()
        // A presence byte precedes the condition: only a value of 1 leads to reading it, and any
        // other byte leaves it null.
        condition = if (source.readByte() == 1.toByte()) source.readParcelable<Condition>(Condition::class.java.classLoader) else null
        // Same presence-byte scheme; nested modules are read with readList using this class's
        // loader.
        modules = if (source.readByte() == 1.toByte()) ArrayList<LayoutModule>().apply { source.readList(this, LayoutModule::class.java.classLoader) } else null
    }

    /**
     * Fields are parsed in order inside one try, so a JSONException leaves the fields before the
     * failing one set and the rest at their defaults; the error is only logged.
     */
    constructor(json: JSONObject) {
        try {
            version = JsonUtils.jsonInt(json, KEY_VERSION)
            id = JsonUtils.jsonString(json, KEY_ID)
            type = LayoutModuleType.getModuleType(JsonUtils.jsonString(json, KEY_TYPE))
            name = JsonUtils.jsonString(json, KEY_NAME)
            language = JsonUtils.jsonString(json, KEY_LANGUAGE)
            displayProfile = JsonUtils.jsonString(json, KEY_DISPLAY_PROFILE)
            distributionChannel = JsonUtils.jsonString(json, KEY_DISTRIBUTION_CHANNEL)
            country = JsonUtils.jsonString(json, KEY_COUNTRY)
            title = JsonUtils.jsonString(json, KEY_TITLE)
            selected = JsonUtils.jsonBoolean(json, KEY_SELECTED)
            resource = JsonUtils.jsonString(json, KEY_RESOURCE)

            JsonUtils.jsonObject(json, KEY_CONDITION)?.let {
                condition = Condition(it)
            }

            // The key must exist and hold a non-null value; otherwise modules stays null rather
            // than becoming an empty list.
            if (json.has(KEY_MODULES) && !json.isNull(KEY_MODULES)) {
                val jsonArray = JsonUtils.jsonArray(json, KEY_MODULES)
                // A missing array still yields an empty module list
                modules = (0 until (jsonArray?.length() ?: 0)).mapNotNull { jsonArray?.getJSONObject(it) }.map { LayoutModule(it) }.toMutableList()
            }
        } catch (e: JSONException) {
            Groot.error("Error parsing TileGroup: ${e.message}")
        }
    }

    /**
     * Requires the exact same runtime class, so a LayoutModule never equals a subclass instance
     * with identical base fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LayoutModule

        if (version != other.version) return false
        if (id != other.id) return false
        if (type != other.type) return false
        if (name != other.name) return false
        if (language != other.language) return false
        if (displayProfile != other.displayProfile) return false
        if (distributionChannel != other.distributionChannel) return false
        if (country != other.country) return false
        if (title != other.title) return false
        if (selected != other.selected) return false
        if (resource != other.resource) return false
        if (modules != other.modules) return false
        if (condition != other.condition) return false
        if (error != other.error) return false

        return true
    }

    /**
     * A 31-multiplier chain seeded with version, where null fields add 0. Example: version 2 with
     * id null gives 31 * 2 + 0 = 62 after the first step.
     */
    override fun hashCode(): Int {
        var result = version
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (language?.hashCode() ?: 0)
        result = 31 * result + (displayProfile?.hashCode() ?: 0)
        result = 31 * result + (distributionChannel?.hashCode() ?: 0)
        result = 31 * result + (country?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + selected.hashCode()
        result = 31 * result + (resource?.hashCode() ?: 0)
        result = 31 * result + (modules?.hashCode() ?: 0)
        result = 31 * result + (condition?.hashCode() ?: 0)
        result = 31 * result + (error?.hashCode() ?: 0)
        return result
    }

    /**
     * Protected so subclasses can reuse this comma-separated name=value text; here only toString
     * uses it.
     */
    protected fun propertiesToString(): String {
        return "version=$version, " +
                "id=$id, " +
                "type=$type, " +
                "name=$name, " +
                "language=$language, " +
                "displayProfile=$displayProfile, " +
                "distributionChannel=$distributionChannel, " +
                "country=$country, " +
                "title=$title, " +
                "selected=$selected, " +
                "resource=$resource, " +
                "modules=$modules, " +
                "condition=$condition, " +
                "error=$error"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Subclasses call this first and append their own fields, so this layout must stay fixed for
     * their readers to line up.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(version)
        writeString(id)
        ParcelUtils.writeParcelEnum(this, type)
        writeString(name)
        writeString(language)
        writeString(displayProfile)
        writeString(distributionChannel)
        writeString(country)
        writeString(title)
        ParcelUtils.writeBoolean(this, selected)
        writeString(resource)
        ParcelUtils.writeParcelParcelable(this, condition, flags)
        ParcelUtils.writeParcelList(this, modules)
    }

    override fun toString() = "LayoutModule(${propertiesToString()})"

    companion object {
        private const val KEY_CONDITION = "condition"
        private const val KEY_COUNTRY = "country"
        private const val KEY_DISPLAY_PROFILE = "displayprofile"
        private const val KEY_DISTRIBUTION_CHANNEL = "distributionchannel"
        private const val KEY_ID = "id"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_MODULES = "modules"
        private const val KEY_NAME = "name"
        private const val KEY_RESOURCE = "resource"
        private const val KEY_SELECTED = "selected"
        private const val KEY_TITLE = "title"
        private const val KEY_TYPE = "type"
        private const val KEY_VERSION = "version"

        @JvmField
        val CREATOR: Parcelable.Creator<LayoutModule> = object : Parcelable.Creator<LayoutModule> {
            override fun createFromParcel(source: Parcel): LayoutModule {
                return LayoutModule(source)
            }

            override fun newArray(size: Int): Array<LayoutModule?> {
                return arrayOfNulls(size)
            }
        }
    }
}
