package com.evtetec.datg.groot

/**
 * Various logging levels used by {@link Logger} to filter the amount of logging that will be processed
 */
data class LogLevel(val bitmask: Int) {

    /**
     * Combines two logging levels, i.e.
     *
     * LogLevel.DEBUG.or(LogLevel.INFO)
     *
     * would combine the debug and informative levels of logs
     */
    fun or(other: LogLevel) : LogLevel {
        // DEBUG (1) or WARNING (4) gives 5.
        return LogLevel(bitmask or other.bitmask)
    }

    companion object {
        val DEBUG = LogLevel(DEBUG_BITMASK)
        val INFO = LogLevel(INFO_BITMASK)
        val WARNING = LogLevel(WARNING_BITMASK)
        val ERROR = LogLevel(ERROR_BITMASK)

        private const val UNKNOWN = "unknown"

        /**
         * One bit per level, so any combination stays distinct.
         */
        private const val DEBUG_BITMASK = 1 shl 0
        private const val INFO_BITMASK = 1 shl 1
        private const val WARNING_BITMASK = 1 shl 2
        private const val ERROR_BITMASK = 1 shl 3
    }

    val description: String
        get() = when (bitmask) {
            DEBUG_BITMASK -> "debug"
            INFO_BITMASK -> "informative"
            WARNING_BITMASK -> "warning"
            ERROR_BITMASK -> "error"
            else -> UNKNOWN
        }

    override fun toString(): String {
        // Unknown masks print as 31 binary digits; 5 prints 28 zeros then 101.
        return "LogLevel(${ if (description == UNKNOWN) Integer.toBinaryString(bitmask).padStart(31, '0') else description })"
    }
}
