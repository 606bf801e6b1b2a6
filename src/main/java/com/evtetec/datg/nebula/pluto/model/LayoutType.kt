/*
 * Maps layout type strings to enum constants, matching case-insensitively with UNKNOWN as the
 * fallback, and prints each constant as its lowercase wire string.
 */
package com.evtetec.datg.nebula.pluto.model

import java.util.Locale

/**
 * type is private, so the wire string is reachable only through toString.
 */
enum class LayoutType(private val type: String) {
    ALL_SHOWS("allshows"),
    SHOWS("shows"),
    SHOW("show"),
    HOME("home"),
    VIDEO("video"),
    LIVE("live"),
    ON_NOW("on_now"),
    CHANNEL("channel"),
    GAME("game"),
    GAMES("games"),
    MOVIES("movies"),
    FAVORITES("favorites"),
    HELP("help"),
    FEEDBACK("feedback"),
    FAQ("faq"),
    SETTINGS("settings"),
    RADIO("radio"),
    COLLECTION("collection"),
    FEATURED("featured"),
    END_CARD("endcard"),
    ABOUT("about"),
    PROFILE("profile"),
    PROFILE_CREATION("profile_creation"),
    PROFILE_AVATAR("profile_avatar"),
    PROFILE_EDIT_AVATAR("profile_edit_avatar"),
    PROFILE_GROUP("profile_group"),
    PROFILE_FAVORITE("profile_favorite"),
    PROFILE_EDIT("profile_edit"),
    PROFILE_PICKER("profile_picker"),
    MY_PROFILE("my_profile"),
    MY_REWARDS("my_rewards"),
    GET_EMOJI("get_emoji"),
    DAILY_SURPRISE("daily_surprise"),
    SEARCH("search"),
    MORE("more"),
    ACCOUNT("account"),
    NIELSEN("nielsen"),
    AUTH_BRAND_NONE("auth_brand_none"),
    AUTH_BRAND_INCLUDED("auth_brand_included"),
    AUTH_BRAND_EXCLUDED("auth_brand_excluded"),
    REBOARDING("reboarding"),
    LIVE_PLAYER("live_player"),
    EVENT("event"),
    TOP_SHELF("top_shelf"),
    UNKNOWN("");

    companion object {

        /**
         * This uses the same lookup as the module type: lower-case with Locale.US, then a linear
         * scan. For example, "ON_NOW" becomes "on_now" and yields ON_NOW, while null or an unknown
         * value yields UNKNOWN.
         */
        @JvmStatic
        fun getLayoutType(layoutType: String?): LayoutType =
                values().firstOrNull { it.type == layoutType?.toLowerCase(Locale.US).orEmpty() } ?: UNKNOWN
    }

    /**
     * String templates and concatenation therefore produce the wire value. For example,
     * PROFILE_EDIT prints as profile_edit, not as the constant name.
     */
    override fun toString() = type
}
