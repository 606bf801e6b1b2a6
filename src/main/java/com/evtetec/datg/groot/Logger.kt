/*
 * Logger routes each message or event to the writers stored under its exact level, handing them
 * that level's formatters, which may be null. All work passes through the configuration's
 * execution method, so threading and error handling are decided there; setting enabled to false
 * makes execute drop calls.
 */
package com.evtetec.datg.groot

open class Logger(val configuration: LoggerConfiguration) {

    var enabled: Boolean = true

    private fun execute(block: () -> Unit) {
        if (enabled) configuration.executionMethod.execute(block)
    }

    private fun logEvent(event: Event) {
        // Keys are single-bit levels, so a combined level such as DEBUG or INFO finds no writers
        // and is silently skipped.
        if (configuration.writers.containsKey(event.logLevel)) {
            val formatters = configuration.formatters[event.logLevel]
            configuration.writers[event.logLevel]?.forEach { it.writeEvent(event, formatters) }
        }
    }

    private fun logMessage(tag: String, message: String, tr: Throwable?, logLevel: LogLevel) {
        if (configuration.writers.containsKey(logLevel)) {
            val formatters = configuration.formatters[logLevel]
            configuration.writers[logLevel]?.forEach { it.writeMessage(tag, message, tr, logLevel, formatters) }
        }
    }

    internal fun log(tag: String, message: String, logLevel: LogLevel) {
        log(tag, message, null, logLevel)
    }

    internal fun log(tag: String, message: String, throwable: Throwable?, logLevel: LogLevel) {
        execute {
            logMessage(tag, message, throwable, logLevel)
        }
    }

    internal fun log(event: Event) {
        execute {
            logEvent(event)
        }
    }
}
