/*
 * Maps the lowercase type strings of layout modules to enum constants, with UNKNOWN as the
 * fallback for anything unmatched.
 */
package com.evtetec.datg.nebula.pluto.model

import java.util.Locale

enum class LayoutModuleType(
        val type: String
) {
    MENU("menu"),
    SUB_MENU("submenu"),
    FOOTER("footer"),
    SLIDE_SHOW("slideshow"),
    TILE_GROUP("tilegroup"),
    EXTERNAL_TILE_GROUP("externaltilegroup"),
    PROFILE_LIST("profilelist"),
    HISTORY_LIST("historylist"),
    FAVORITE_LIST("favoritelist"),
    EVENT_LIST("eventlist"),
    EVENT_PLAYER("eventplayer"),
    SEARCH_LIST("searchlist"),
    CLIP_CHANNEL("clipchannel"),
    SCHEDULE("schedule"),
    FEEDBACK("feedback"),
    FREETEXT("freetext"),
    HELP("help"),
    COLLECTION("collection"),
    /**
     * The wire string for GROUP is modulegroup, so it does not follow the constant name.
     */
    GROUP("modulegroup"),
    ABOUT("about"),
    VIDEO_PLAYER("videoplayer"),
    GAME_PLAYER("gameplayer"),
    ACTIVATE("activate"),
    IMAGE_LIST("imagelist"),
    SEARCH_TERMS("searchterms"),
    SEARCH_ELEMENTS("searchelements"),
    AD_MARKER("admarker"),
    AVATAR("avatar"),
    USER_PROFILES("userprofiles"),
    USER_POINTS("userpoints"),
    USER_REWARDS("userrewards"),
    USER_UNLOCKED_AVATARS("useravatars"),
    REDEEM_REWARD("redeemreward"),
    REDEEM_ACTION("redeemaction"),
    REDEEM_SURPRISE("redeemsurprise"),
    GUIDE("guide"),
    PROMO_LIST("promolist"),
    MODULEMARKER("modulemarker"),
    UNKNOWN("");

    companion object {

        /**
         * The input is lower-cased with Locale.US so the result does not depend on the device
         * locale, then values() is scanned linearly. For example, "TileGroup" becomes "tilegroup"
         * and yields TILE_GROUP, while null or an unlisted string yields UNKNOWN.
         */
        @JvmStatic
        fun getModuleType(type: String?): LayoutModuleType =
                values().firstOrNull { it.type == type?.toLowerCase(Locale.US).orEmpty() } ?: UNKNOWN
    }
}
