/*
 * Base type for a named event with a log level and a property map.
 */
package com.evtetec.datg.groot

abstract class Event(open val name: String, val logLevel: LogLevel, open val properties: Map<String, Any?>) {

    override fun toString(): String {
        return "Event(name='$name', logLevel=$logLevel, properties=$properties)"
    }
}
