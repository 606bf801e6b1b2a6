/*
 * Maps the lowercase status strings pre, live and post to enum values.
 */
package com.evtetec.datg.nebula.config.model

enum class State(val status: String) {
    PRE("pre"), LIVE("live"), POST("post");

    companion object {
        @JvmStatic
        fun getStateFromString(value: String?): State? = State.values().find { it.status == value }
    }
}
