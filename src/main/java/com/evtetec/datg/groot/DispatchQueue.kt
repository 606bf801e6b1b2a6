/*
 * Wraps a function in a Completable that runs only when subscribed, on a scheduler picked by the
 * queue's mode. SYNCHRONIZED uses one single-thread executor, so subscribed calls run one after
 * another in the order they were scheduled. CONCURRENT uses a cached thread pool that adds threads
 * as needed.
 */
package com.evtetec.datg.groot

import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

class DispatchQueue(
    val name: String,
    val concurrencyMode: ConcurrencyMode
) {

    private val concurrentScheduler: Scheduler = Schedulers.from(Executors.newCachedThreadPool())
    private val queueScheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())

    /**
     * The lock covers only building the Completable, not running the function.
     */
    private fun runSynchronized(function: () -> Unit): Completable = synchronized(this) {
        runAsync(function)
    }

    fun async(function: () -> Unit): Completable {

        return when (concurrencyMode) {
            ConcurrencyMode.SYNCHRONIZED -> runSynchronized(function)
                    .subscribeOn(queueScheduler)
            ConcurrencyMode.CONCURRENT -> runAsync(function)
                    .subscribeOn(concurrentScheduler)
        }
    }

    private fun runAsync(function: () -> Unit): Completable = Completable.fromAction { function() }

    override fun toString(): String {
        return "DispatchQueue($name, $concurrencyMode)"
    }

    enum class ConcurrencyMode {
        SYNCHRONIZED, CONCURRENT
    }
}
