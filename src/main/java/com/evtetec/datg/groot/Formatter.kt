/*
 * Formatters rewrite messages and events. By default the three-argument formatMessage drops the
 * exception and calls the two-argument one, which throws unless overridden.
 */
package com.evtetec.datg.groot

interface Formatter {

    fun formatMessage(message: String, logLevel: LogLevel): String {
        throw UnsupportedOperationException()
    }

    fun formatMessage(message: String, exception: Throwable?, logLevel: LogLevel): String {
        return formatMessage(message, logLevel)
    }

    fun formatEvent(event: Event): Event
}
