package com.evtetec.datg.groot.telemetry

/**
 * Contains metadata on the file being sent to the server.
 */
data class TelemetryFileData(val fullPath: String,
                             val eventName: String,
                             val event: Map<String, Any>)
