/*
 * Groot is a static logging facade: every message overload ends in a private Logger, while Event
 * objects go to a separate eventLogger. Assigning formatters, writers or executionMethod rebuilds
 * the message logger from all three current values. Events logged before load sets eventLogger
 * wait in pendingEvents, and load replays and clears them under the same lock used when queueing.
 * Message logging works from first use with a console writer, but event logging needs load.
 */
package com.evtetec.datg.groot

import com.evtetec.datg.groot.LoggerConfiguration.ExecutionMethod
import com.evtetec.datg.groot.LoggerConfiguration.SynchronousExecution
import java.util.concurrent.locks.ReentrantLock

object Groot {

    private const val TAG = "Groot"

    var formatters: Map<LogLevel, List<Formatter>> = mapOf()
        set(value) {
            field = value
            reloadLogger()
        }
    /**
     * The default key combines all four levels; LoggerConfiguration splits it into one entry per
     * bit, so each single level reaches the console writer.
     */
    var writers: Map<LogLevel, List<Writer>> = mapOf(
            LogLevel.DEBUG.or(LogLevel.INFO).or(LogLevel.WARNING).or(LogLevel.ERROR) to listOf(ConsoleWriter())
    )
        set(value) {
            field = value
            reloadLogger()
        }
    var executionMethod: ExecutionMethod = SynchronousExecution(ReentrantLock())
        set(value) {
            field = value
            reloadLogger()
        }

    var eventLogger: Logger? = null
    /**
     * Built from the property initializers above, so those must stay declared first; the setters
     * replace it later.
     */
    private var logger: Logger = Logger(LoggerConfiguration(formatters, writers, executionMethod))
    internal val pendingEvents = mutableListOf<Event>()

    @JvmStatic
    fun debug(message: () -> String) {
        debug(message())
    }

    @JvmStatic
    fun error(message: () -> String) {
        error(message())
    }

    @JvmStatic
    fun info(message: () -> String) {
        info(message())
    }

    @JvmStatic
    fun log(event: Event) {
        // Logger.log returns Unit, so the run block executes only when eventLogger is null; the
        // warning itself goes through the message logger.
        eventLogger?.log(event) ?: run {
            warn("Event logger is not configured, adding event to pending list.")
            synchronized(pendingEvents) { pendingEvents.add(event) }
        }
    }

    private fun reloadLogger() {
        val configuration = LoggerConfiguration(formatters, writers, executionMethod)
        logger = Logger(configuration)
    }

    @JvmStatic
    fun warn(message: () -> String) {
        warn(message())
    }

    /**
     * The executionMethod parameter shadows the property and only drives eventLogger; the message
     * logger's formatters, writers and execution method stay as they were.
     */
    fun load(configs: List<GrootConfiguration>, executionMethod: ExecutionMethod) {
        val writers = mutableMapOf<LogLevel, MutableList<Writer>>()
        val formatters = mutableMapOf<LogLevel, MutableList<Formatter>>()
        for (config in configs) {
            // If two configurations share a logLevel, the later one replaces the earlier one's
            // lists; configure runs for each config after its lists are created.
            writers[config.logLevel] = config.createWriters()
            formatters[config.logLevel] = config.createFormatters()

            config.configure()
        }

        eventLogger = Logger(LoggerConfiguration(formatters, writers, executionMethod))

        // Replay takes the same lock log() uses when queueing, so no event is added mid-iteration,
        // and events are replayed in arrival order.
        synchronized(pendingEvents) {
            for (event in pendingEvents) {
                eventLogger?.log(event)
            }

            pendingEvents.clear()
        }
    }

    @JvmStatic
    fun debug(message: String) {
        debug(TAG, message)
    }

    @JvmStatic
    fun error(message: String) {
        error(TAG, message)
    }

    @JvmStatic
    fun info(message: String) {
        info(TAG, message)
    }

    @JvmStatic
    fun warn(message: String) {
        warn(TAG, message)
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        debug(tag, message, null)
    }

    @JvmStatic
    fun error(tag: String, message: String) {
        error(tag, message, null)
    }

    @JvmStatic
    fun info(tag: String, message: String) {
        info(tag, message, null)
    }

    @JvmStatic
    fun warn(tag: String, message: String) {
        warn(tag, message, null)
    }

    @JvmStatic
    fun debug(message: String, throwable: Throwable) {
        debug(TAG, message, throwable)
    }

    @JvmStatic
    fun error(message: String, throwable: Throwable) {
        error(TAG, message, throwable)
    }

    @JvmStatic
    fun info(message: String, throwable: Throwable) {
        info(TAG, message, throwable)
    }

    @JvmStatic
    fun warn(message: String, throwable: Throwable) {
        warn(TAG, message, throwable)
    }

    @JvmStatic
    fun debug(tag: String, message: String, tr: Throwable?) {
        log(tag, message, tr, LogLevel.DEBUG)
    }

    @JvmStatic
    fun error(tag: String, message: String, tr: Throwable?) {
        log(tag, message, tr, LogLevel.ERROR)
    }

    @JvmStatic
    fun info(tag: String, message: String, tr: Throwable?) {
        log(tag, message, tr, LogLevel.INFO)
    }

    @JvmStatic
    fun warn(tag: String, message: String, tr: Throwable?) {
        log(tag, message, tr, LogLevel.WARNING)
    }

    /**
     * Reads logger at call time, so a call made after a setter uses the rebuilt configuration.
     */
    private fun log(tag: String, message: String, tr: Throwable?, logLevel: LogLevel) {
        logger.log(tag, message, tr, logLevel)
    }
}
