/*
 * Supplies one level's writers and formatters to Groot.load, which then calls configure.
 */
package com.evtetec.datg.groot

abstract class GrootConfiguration(val logLevel: LogLevel) {
    abstract fun configure()
    abstract fun createFormatters(): MutableList<Formatter>
    abstract fun createWriters(): MutableList<Writer>
}
