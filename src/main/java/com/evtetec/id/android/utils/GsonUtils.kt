/*
 * Builds Gson instances that all share one exclusion strategy and one date pattern, while three
 * flags switch on null serialization, pretty printing and HTML-escape removal; nulls are written
 * by default and the other two options stay off.
 */
package com.evtetec.id.android.utils

import com.evtetec.id.android.lightbox.InjectedExclusionStrategy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

internal class GsonUtils {
    companion object {
        fun createStandardGson(
                prettyPrint: Boolean = false,
                disableHtmlEscaping: Boolean = false,
                serializeNulls: Boolean = true): Gson =
                GsonBuilder()
                        .setExclusionStrategies(InjectedExclusionStrategy())
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ")
                        .also { mGson ->
                            if (serializeNulls) {
                                // GsonBuilder changes itself in place, so each flag set inside
                                // `also` still applies to the builder that `create` is called on.
                                mGson.serializeNulls()
                            }
                            if (prettyPrint) {
                                mGson.setPrettyPrinting()
                            }

                            if (disableHtmlEscaping) {
                                mGson.disableHtmlEscaping()
                            }
                        }
                        .create()
    }
}
