package com.evtetec.datg.groot.telemetry

import android.content.Context

import com.evtetec.datg.groot.Formatter
import com.evtetec.datg.groot.GrootConfiguration
import com.evtetec.datg.groot.LogLevel
import com.evtetec.datg.groot.Writer

/**
 * Constructor
 *
 * @param context                Android Context
 * @param url                    Url for telemetry server
 * @param environment            The server environment
 * @param network                The network
 * @param fragmentId             The Fragment Id (optional)
 * @param messageLimit           The number of messages to hold locally
 * @param messageTimeout         Optional interval override
 *                               Value is *in seconds*. Default is 10s.
 */
class TelemetryConfiguration(
    val context: Context,
    val url: String,
    val environment: Environment,
    val network: String,
    val fragmentId: String? = null,
    val messageLimit: Int = 50,
    val messageTimeout: Long? = null
// Set Telemetry custom log level.
) : GrootConfiguration(LogLevel.TELEMETRY) {

    // Configures Telemetry.
    override fun configure() {
        // Loading also replaces the process-wide default uncaught-exception handler and starts the
        // send chain.
        Telemetry.load(this)
    }

    override fun createFormatters(): List<Formatter> {
        // messageLimit is handed to the internal storage. A null messageTimeout falls back to 10
        // seconds in Telemetry.load.
        return listOf(TelemetryFormatter())
    }

    override fun createWriters(): List<Writer> {
        return listOf(TelemetryWriter())
    }
}
