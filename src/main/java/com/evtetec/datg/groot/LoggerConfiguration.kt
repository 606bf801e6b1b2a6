package com.evtetec.datg.groot

import java.util.concurrent.locks.Lock
import kotlin.concurrent.withLock

class LoggerConfiguration(formatters: Map<LogLevel, List<Formatter>>,
               writers: Map<LogLevel, List<Writer>>,
               val executionMethod: ExecutionMethod) {
    /**
     * Used to execute logging opperations, for example they could be run on the same thread or on their own
     * thread to not block the thread that called the logger
     */
    interface ExecutionMethod {
        fun execute(runnable: () -> Unit)
    }

    /**
     * Implementation of ExecutionMethod that uses a DispatchQueue
     */
    class AsynchronousExecution(private val queue: DispatchQueue) : ExecutionMethod {
        override fun execute(function: () -> Unit) {
            // Failures go to the second callback and are printed, not logged, so they never reach
            // the caller.
            queue.async(function).subscribe({ // onSuccess
            }, { e: Throwable ->
                onError(e)
            })
        }

        private fun onError(e: Throwable) {
            /* We cannot use Groot here, else there is the risk of a loop between methods */
            println("Error on asynchronous log call: $e message: ${e.message}")
        }
    }

    /**
     * Runs the function on the calling thread, guarded by a lock
     */
    class SynchronousExecution(private val lock: Lock) : ExecutionMethod {
        override fun execute(function: () -> Unit) {
            // The lock is held for the whole write, so calls from different threads never
            // interleave.
            lock.withLock {
                try {
                    // Any Throwable from a writer is caught, so logging never throws to the
                    // caller.
                    function.invoke()
                } catch (e: Throwable) {
                    /* We cannot use Groot here, else there is the risk of a loop between methods */
                    println("Error on synchronous log call: $e message: ${e.message}")
                }
            }
        }
    }

    /**
     * Splits each key into its bits, e.g. {DEBUG|INFO: [a], INFO: [b]} becomes {DEBUG: [a], INFO:
     * [a, b]}. A value listed under two keys sharing a bit appears twice. Bits without values get
     * no key, and bit 31 is never used.
     */
    private fun <T> restructureMapValuesPerBitBasedLogLevel(map: Map<LogLevel, List<T>>): Map<LogLevel, List<T>> {
        val bitBasedMap = mutableMapOf<LogLevel, List<T>>()

        for (i in 0..30) {
            val logTag = (1 shl i)

            val filteredMap = map.filter { it.key.bitmask and logTag > 0 }
            val values = filteredMap.flatMap { it.value }
            if (values.any()) {
                bitBasedMap[LogLevel(logTag)] = values
            }
        }

        return bitBasedMap
    }

    /**
     * A map of configured formatters per level (bit based bitmask)
     */
    val formatters = restructureMapValuesPerBitBasedLogLevel(formatters)
    /**
     * A map of configured writers per level (bit based bitmask)
     */
    val writers = restructureMapValuesPerBitBasedLogLevel(writers)
}
