package com.evtetec.datg.groot

import io.reactivex.schedulers.a_2
import java.util.concurrent.Executors
import p1.s_2

class DispatchQueue(
    val name: String,
    val concurrencyMode: ConcurrencyMode
) {

    /**
     * Each queue owns its own executors. The cached pool creates threads as needed, so CONCURRENT
     * work may run in parallel.
     */
    private val concurrentScheduler: s_2 = a_2.b(Executors.newCachedThreadPool())
    /**
     * A single-thread executor runs one task at a time in submission order, which SYNCHRONIZED
     * mode relies on.
     */
    private val queueScheduler: s_2 = a_2.b(Executors.newSingleThreadExecutor())

    private fun runSynchronized(function: () -> Unit): p1.a_2 = synchronized(this) {
        runAsync(function)
    }

    fun async(function: () -> Unit): p1.a_2 {

        return when (concurrencyMode) {
            ConcurrencyMode.SYNCHRONIZED -> runSynchronized(function)
                    .i(queueScheduler)
            ConcurrencyMode.CONCURRENT -> runAsync(function)
                    .i(concurrentScheduler)
        }
    }

    private fun runAsync(function: () -> Unit): p1.a_2 = p1.a_2.e { function() }

    override fun toString(): String {
        return "DispatchQueue($name, $concurrencyMode)"
    }

    enum class ConcurrencyMode {
        SYNCHRONIZED, CONCURRENT
    }
}
