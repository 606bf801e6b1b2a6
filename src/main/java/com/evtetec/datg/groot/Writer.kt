/*
 * A log output. Implementations must provide writeEvent. The plain writeMessage throws unless it
 * is overridden.
 */
package com.evtetec.datg.groot

interface Writer {
    fun writeMessage(tag: String, message: String, logLevel: LogLevel, formatters: List<Formatter>?) {
        throw UnsupportedOperationException()
    }

    fun writeMessage(tag: String, message: String, throwable: Throwable?,
                     logLevel: LogLevel, formatters: List<Formatter>?) {
        // Drops the throwable and forwards to the four-argument version.
        writeMessage(tag, message, logLevel, formatters)
    }

    fun writeEvent(event: Event, formatters: List<Formatter>?)
}
