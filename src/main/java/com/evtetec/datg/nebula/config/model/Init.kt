/*
 * Holds a fixed set of app-start settings read from a JSON object as read-only properties that
 * only the two constructors assign. The JSON constructor pulls each value through JsonUtils using
 * the key constants in the companion object. The Parcel constructor restores the values in exactly
 * the order writeToParcel wrote them, so an instance can be passed between Android components
 * through CREATOR. equals, hashCode and toString all cover the same fifteen properties, so two
 * instances built from identical input compare equal.
 */
package com.evtetec.datg.nebula.config.model

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.JsonUtils
import com.evtetec.datg.groot.Groot
import org.json.JSONException
import org.json.JSONObject

/**
 * Every setter is private, so values cannot change after construction; any property the JSON
 * constructor does not reach keeps its default of 0, false or null.
 */
class Init : Parcelable {
    var configRefreshInterval: Long = 0
        private set
    var sessionRefreshInterval: Long = 0
        private set
    var storeLink: String? = null
        private set
    var isIRateEnabled: Boolean = false
        private set
    var isRateThisAppEnabled: Boolean = false
        private set
    var optionalUpdateLink: String? = null
        private set
    var forceUpdateLink: String? = null
        private set
    var isMaintenanceState: Boolean = false
        private set
    var maintenanceMainMessage: String? = null
        private set
    var compulsiveRewardCount: Int = 0
        private set
    var compulsiveReward: Boolean = false
        private set
    var animationEnabled: Boolean = false
        private set
    var soundEffectsEnabled: Boolean = false
        private set
    var keyboardDisplayDelay: Long = 0
        private set
    var multiLanguageSupported: Boolean = false
        private set

    /**
     * Assigns properties one by one in source order. If any JsonUtils call throws JSONException,
     * the error is logged through Groot and construction still completes, leaving that property
     * and every later one at its default. For example, a failure while reading storeLink keeps
     * both intervals already read but leaves all later fields at 0, false or null.
     */
    constructor(json: JSONObject) {
        try {
            configRefreshInterval = JsonUtils.jsonLong(json, KEY_CONFIG_REFRESH_INTERVAL)
            sessionRefreshInterval = JsonUtils.jsonLong(json, KEY_SESSION_REFRESH_INTERVAL)
            storeLink = JsonUtils.jsonString(json, KEY_STORE_LINK)
            isIRateEnabled = JsonUtils.jsonBoolean(json, KEY_IS_I_RATE_ENABLED)
            isRateThisAppEnabled = JsonUtils.jsonBoolean(json, KEY_IS_RATE_THIS_APP_ENABLED)
            optionalUpdateLink = JsonUtils.jsonString(json, KEY_OPTIONAL_UPDATE_LINK)
            forceUpdateLink = JsonUtils.jsonString(json, KEY_FORCE_UPDATE_LINK)
            isMaintenanceState = JsonUtils.jsonBoolean(json, KEY_IS_MAINTENANCE_STATE)
            maintenanceMainMessage = JsonUtils.jsonString(json, KEY_MAINTENANCE_MAIN_MESSAGE)
            compulsiveRewardCount = JsonUtils.jsonInt(json, KEY_COMPULSIVE_REWARD_COUNT)
            compulsiveReward = JsonUtils.jsonBoolean(json, KEY_COMPULSIVE_REWARD)
            animationEnabled = JsonUtils.jsonBoolean(json, KEY_ANIMATION_ENABLED)
            soundEffectsEnabled = JsonUtils.jsonBoolean(json, KEY_SOUND_EFFECTS_ENABLED)
            keyboardDisplayDelay = JsonUtils.jsonLong(json, KEY_KEYBOARD_DISPLAY_DELAY)
            multiLanguageSupported = JsonUtils.jsonBoolean(json, KEY_MULTI_LANGUAGE_SUPPORTED)
        } catch (e: JSONException) {
            Groot.error("Init", "Error parsing Init: $e")
        }

    }

    /**
     * Requires the exact Init class rather than an is-check, then compares every property in turn
     * and returns false at the first difference. String? properties use Kotlin ==, so two nulls
     * match.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj?.javaClass != Init::class.java) {
            return false
        }
        // The class check above already returned false for null, so the !! assertions below cannot
        // fail.
        val init = obj as Init?
        if (configRefreshInterval != init!!.configRefreshInterval) {
            return false
        }
        if (sessionRefreshInterval != init!!.sessionRefreshInterval) {
            return false
        }
        if (storeLink != init!!.storeLink) {
            return false
        }
        if (isIRateEnabled != init!!.isIRateEnabled) {
            return false
        }
        if (isRateThisAppEnabled != init!!.isRateThisAppEnabled) {
            return false
        }
        if (optionalUpdateLink != init!!.optionalUpdateLink) {
            return false
        }
        if (forceUpdateLink != init!!.forceUpdateLink) {
            return false
        }
        if (isMaintenanceState != init!!.isMaintenanceState) {
            return false
        }
        if (maintenanceMainMessage != init!!.maintenanceMainMessage) {
            return false
        }
        if (compulsiveRewardCount != init!!.compulsiveRewardCount) {
            return false
        }
        if (compulsiveReward != init!!.compulsiveReward) {
            return false
        }
        if (animationEnabled != init!!.animationEnabled) {
            return false
        }
        if (soundEffectsEnabled != init!!.soundEffectsEnabled) {
            return false
        }
        if (keyboardDisplayDelay != init!!.keyboardDisplayDelay) {
            return false
        }
        return multiLanguageSupported == init!!.multiLanguageSupported

    }

    /**
     * Folds each property into a running total with the multiply-by-31 scheme, in the same order
     * equals compares them, so equal instances get equal hashes; a null string counts as 0.
     * Example: intervals 2 and 3 give 31*2+3 = 65 before storeLink is mixed in.
     */
    override fun hashCode(): Int {
        var result = 31 * configRefreshInterval.hashCode() + sessionRefreshInterval.hashCode()
        result = 31 * result + if (storeLink != null) storeLink!!.hashCode() else 0
        // Boolean.hashCode yields 1231 for true and 1237 for false, so flipping a flag still
        // shifts the result.
        result = 31 * result + isIRateEnabled.hashCode()
        result = 31 * result + isRateThisAppEnabled.hashCode()
        result = 31 * result + if (optionalUpdateLink != null) optionalUpdateLink!!.hashCode() else 0
        result = 31 * result + if (forceUpdateLink != null) forceUpdateLink!!.hashCode() else 0
        result = 31 * result + isMaintenanceState.hashCode()
        result = 31 * result + if (maintenanceMainMessage != null) maintenanceMainMessage!!.hashCode() else 0
        result = 31 * result + compulsiveRewardCount.hashCode()
        result = 31 * result + compulsiveReward.hashCode()
        result = 31 * result + animationEnabled.hashCode()
        result = 31 * result + soundEffectsEnabled.hashCode()
        result = 31 * result + keyboardDisplayDelay.hashCode()
        result = 31 * result + multiLanguageSupported.hashCode()
        return result
    }

    /**
     * Prints every property by name for logging, and null strings appear as null.
     */
    override fun toString(): String {
        return "Init(" +
                "configRefreshInterval=$configRefreshInterval, " +
                "sessionRefreshInterval=$sessionRefreshInterval, " +
                "storeLink=$storeLink, " +
                "isIRateEnabled=$isIRateEnabled, " +
                "isRateThisAppEnabled=$isRateThisAppEnabled, " +
                "optionalUpdateLink=$optionalUpdateLink, " +
                "forceUpdateLink=$forceUpdateLink, " +
                "isMaintenanceState=$isMaintenanceState, " +
                "maintenanceMainMessage=$maintenanceMainMessage, " +
                "compulsiveRewardCount=$compulsiveRewardCount, " +
                "compulsiveReward=$compulsiveReward, " +
                "animationEnabled=$animationEnabled, " +
                "soundEffectsEnabled=$soundEffectsEnabled, " +
                "keyboardDisplayDelay=$keyboardDisplayDelay, " +
                "multiLanguageSupported=$multiLanguageSupported)"
    }

    /**
     * Returns 0 because the parcel holds only primitives and strings, with no file descriptors to
     * flag.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the fields in a fixed sequence that the Parcel constructor reads back one for one.
     * Adding, removing or reordering a field here needs the identical change there, or every later
     * value is read from the wrong bytes. Booleans are stored as a single byte, 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(this.configRefreshInterval)
        dest.writeLong(this.sessionRefreshInterval)
        dest.writeString(this.storeLink)
        dest.writeByte((if (this.isIRateEnabled) 1 else 0).toByte())
        dest.writeByte((if (this.isRateThisAppEnabled) 1 else 0).toByte())
        dest.writeString(this.optionalUpdateLink)
        dest.writeString(this.forceUpdateLink)
        dest.writeByte((if (this.isMaintenanceState) 1 else 0).toByte())
        dest.writeString(this.maintenanceMainMessage)
        dest.writeInt(this.compulsiveRewardCount)
        dest.writeByte((if (this.compulsiveReward) 1 else 0).toByte())
        dest.writeByte((if (this.animationEnabled) 1 else 0).toByte())
        dest.writeByte((if (this.soundEffectsEnabled) 1 else 0).toByte())
        dest.writeLong(this.keyboardDisplayDelay)
        dest.writeByte((if (this.multiLanguageSupported) 1 else 0).toByte())
    }

    /**
     * Reverses writeToParcel step by step, and any nonzero byte reads as true. A string written as
     * null comes back as null.
     */
    constructor(`in`: Parcel) {
        this.configRefreshInterval = `in`.readLong()
        this.sessionRefreshInterval = `in`.readLong()
        this.storeLink = `in`.readString()
        this.isIRateEnabled = `in`.readByte().toInt() != 0
        this.isRateThisAppEnabled = `in`.readByte().toInt() != 0
        this.optionalUpdateLink = `in`.readString()
        this.forceUpdateLink = `in`.readString()
        this.isMaintenanceState = `in`.readByte().toInt() != 0
        this.maintenanceMainMessage = `in`.readString()
        this.compulsiveRewardCount = `in`.readInt()
        this.compulsiveReward = `in`.readByte().toInt() != 0
        this.animationEnabled = `in`.readByte().toInt() != 0
        this.soundEffectsEnabled = `in`.readByte().toInt() != 0
        this.keyboardDisplayDelay = `in`.readLong()
        this.multiLanguageSupported = `in`.readByte().toInt() != 0
    }

    companion object {

        /**
         * JSON key names, each spelled the same as the property it fills.
         */
        private val KEY_CONFIG_REFRESH_INTERVAL = "configRefreshInterval"
        private val KEY_SESSION_REFRESH_INTERVAL = "sessionRefreshInterval"
        private val KEY_STORE_LINK = "storeLink"
        private val KEY_IS_I_RATE_ENABLED = "isIRateEnabled"
        private val KEY_IS_RATE_THIS_APP_ENABLED = "isRateThisAppEnabled"
        private val KEY_OPTIONAL_UPDATE_LINK = "optionalUpdateLink"
        private val KEY_FORCE_UPDATE_LINK = "forceUpdateLink"
        private val KEY_IS_MAINTENANCE_STATE = "isMaintenanceState"
        private val KEY_MAINTENANCE_MAIN_MESSAGE = "maintenanceMainMessage"
        private val KEY_COMPULSIVE_REWARD_COUNT = "compulsiveRewardCount"
        private val KEY_COMPULSIVE_REWARD = "compulsiveReward"
        private val KEY_ANIMATION_ENABLED = "animationEnabled"
        private val KEY_SOUND_EFFECTS_ENABLED = "soundEffectsEnabled"
        private val KEY_KEYBOARD_DISPLAY_DELAY = "keyboardDisplayDelay"
        private val KEY_MULTI_LANGUAGE_SUPPORTED = "multiLanguageSupported"

        @JvmField
        val CREATOR: Parcelable.Creator<Init> = object : Parcelable.Creator<Init> {
            override fun createFromParcel(source: Parcel): Init {
                return Init(source)
            }

            // Returns an array of the requested size filled with nulls, for the framework to
            // populate.
            override fun newArray(size: Int): Array<Init?> {
                return arrayOfNulls(size)
            }
        }
    }
}
