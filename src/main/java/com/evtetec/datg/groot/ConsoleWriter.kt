/*
 * Sends events and tagged messages to the console. writeEvent turns an event into a debug-level
 * message under the event's name, with the event's text as the body. writeMessage passes that text
 * through the formatters and hands the result to the chosen Method, which prints to standard
 * output or to logcat.
 */
package com.evtetec.datg.groot

import android.util.Log

class ConsoleWriter(val method: Method = Method.LOGCAT) : Writer {

    override fun writeEvent(event: Event, formatters: List<Formatter>?) {
        writeMessage(event.name, event.toString(), null, LogLevel.DEBUG, formatters)
    }

    override fun writeMessage(tag: String, message: String, exception: Throwable?, logLevel: LogLevel, formatters: List<Formatter>?) {
        var finalMessage = message
        formatters?.let {
            for (formatter in it) {
                // Each formatter gets the previous one's output, so formatters A then B print
                // B(A(message)); a null list leaves the message unchanged.
                finalMessage = formatter.formatMessage(finalMessage, exception, logLevel)
            }
        }
        method.print(tag, finalMessage, exception, logLevel)
    }

    enum class Method {
        PRINT {
            // PRINT ignores logLevel and prints any stack trace as a separate line after the
            // message.
            override fun print(tag: String, message: String, exception: Throwable?, logLevel: LogLevel) {
                println("$tag $message")
                exception?.let {
                    println(Log.getStackTraceString(it))
                }
            }
        },

        LOGCAT {
            override fun print(tag: String, message: String, exception: Throwable?, logLevel: LogLevel) {
                // Each level goes to its logcat priority; a combined level writes nothing.
                when (logLevel) {
                    LogLevel.DEBUG -> Log.d(tag, message, exception)
                    LogLevel.INFO -> Log.i(tag, message, exception)
                    LogLevel.WARNING -> Log.w(tag, message, exception)
                    LogLevel.ERROR -> Log.e(tag, message, exception)
                }
            }
        };

        abstract fun print(tag: String, message: String, exception: Throwable?, logLevel: LogLevel)
    }
}
