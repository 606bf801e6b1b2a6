/*
 * Describes one ad playback milestone, made of a milestone type, a float position and a mutable
 * fired flag.
 */
package com.evtetec.datg.novacorps.player.ad.model

data class AdQuartile(
        val type: Type,
        val position: Float,
        var fired: Boolean) {

    enum class Type {
        START,
        FIRST_QUARTILE,
        MIDPOINT,
        THIRD_QUARTILE,
        COMPLETE;

        /**
         * Returns a plural, lowercase label for each type instead of the enum constant name.
         */
        override fun toString(): String {
            return when (this) {
                START -> "starts"
                FIRST_QUARTILE -> "firstquartiles"
                MIDPOINT -> "mids"
                THIRD_QUARTILE -> "thirdquartiles"
                COMPLETE -> "completes"
            }
        }
    }
}
