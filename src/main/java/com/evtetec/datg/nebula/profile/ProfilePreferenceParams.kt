/*
 * Request parameters for profile preference calls, adding a preference type and an optional
 * preference to the inherited profile parameters. getUrlMapping fills the %TYPE% placeholder,
 * hasValidParams decides by operation whether the request may go out, and toJson supplies the
 * preference as the request body.
 */
package com.evtetec.datg.nebula.profile

import com.evtetec.datg.nebula.profile.model.ProfilePreference
import com.evtetec.datg.nebula.profile.param.ProfileParams
import org.json.JSONObject

class ProfilePreferenceParams(profileId: String, val type: PreferenceType) : ProfileParams(profileId) {

    var preference: ProfilePreference? = null

    override fun getUrlMapping(): Map<String, String> {
        val mapping = super.getUrlMapping() as MutableMap

        // A list request covers every type, so the placeholder becomes an empty string; any other
        // operation uses the type's lower-case value, e.g. "notification".
        val moduleType = if (operation != Operation.GET_PREFERENCE_LIST) type.toString() else ""

        mapping["%TYPE%"] = moduleType

        return mapping
    }

    override fun hasValidParams(): Boolean {

        val valid: Boolean
        // A missing operation or profile id fails at once; only the two read operations and
        // ADD_TO_PREFERENCES can pass, and adding also needs a preference to be set.
        val operation: Operation = operation ?: return false
        val profileId: String = profileId ?: return false

        when (operation) {
            ProfileParams.Operation.GET_PREFERENCE, ProfileParams.Operation.GET_PREFERENCE_LIST -> {
                valid = deviceId != null
            }
            ProfileParams.Operation.ADD_TO_PREFERENCES -> {
                val preference: ProfilePreference = preference ?: return false
                valid = (deviceId != null) && (preference != null)
            }
            else -> valid = false
        }

        return valid
    }
    override fun toJson(): JSONObject {
        // With no preference set, the body is an empty JSON object.
        return preference?.toJson() ?: JSONObject("{}")
    }
}
