/*
 * For each uncaught exception it logs a debug message and records a crash app event, then passes
 * the same thread and throwable to the wrapped handler.
 */
package com.evtetec.datg.groot.telemetry

import com.evtetec.datg.groot.Groot

class TelemetryExceptionHandler(
    val originalHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread?, throwable: Throwable?) {
        Groot.debug(TAG, "handling crash event due to ${throwable?.message}")
        AppEvent().crash()

        // With a null wrapped handler, nothing more happens after the crash event is recorded.
        originalHandler?.uncaughtException(thread, throwable)
    }

    private companion object {
        const val TAG = "TelemetryExceptionHandler"
    }
}
