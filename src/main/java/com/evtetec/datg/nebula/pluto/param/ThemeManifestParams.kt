/*
 * Holds the single device id that fills the %DEVICEID% token when a URL is built. It also exposes
 * that id as JSON and includes it in equality checks together with the state held by BaseParams.
 */
package com.evtetec.datg.nebula.pluto.param

import com.evtetec.datg.nebula.config.model.BaseParams
import org.json.JSONObject

/**
 * ThemeManifest parameters for URL building. The only parameter we need for ThemeManifest is deviceId.
 */
class ThemeManifestParams : BaseParams() {

    companion object {
        private const val KEY_DEVICE_ID = "deviceId"

        const val DEVICE_ID_PARAM = "%DEVICEID%"
    }

    var deviceId: String? = null

    override fun toJson() = JSONObject().apply {
        put(KEY_DEVICE_ID, deviceId)
    }

    override fun getUrlMapping(): MutableMap<String, String> {
        // A null device id maps the token to an empty string instead of leaving the token in the
        // URL.
        return mutableMapOf(DEVICE_ID_PARAM to deviceId.orEmpty())
    }

    /**
     * An empty string still counts as valid; only null fails.
     */
    override fun hasValidParams() = deviceId != null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as ThemeManifestParams

        if (deviceId != other.deviceId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (deviceId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ThemeManifestParams(deviceId=$deviceId)"
    }
}
