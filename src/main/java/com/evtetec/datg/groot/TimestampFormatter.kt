/*
 * Puts the current local time, to the millisecond, in front of each log message and passes events
 * through unchanged. The throwable and the log level are ignored.
 */
package com.evtetec.datg.groot

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TimestampFormatter : Formatter {
    var timestampFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun formatEvent(event: Event): Event {return event}

    override fun formatMessage(message: String, throwable: Throwable?,
                               logLevel: LogLevel): String {
        return "${timestampFormat.format(Date())}/ $message"
    }
}
