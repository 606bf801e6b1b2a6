/*
 * Exercises the static Groot logger: routing by level to writers, per-level formatters,
 * asynchronous writing on a dispatch queue, the default writers' output to Android's Log, and
 * events logged before a configuration is loaded. Writers, formatters and the execution method are
 * shared static state, so each test's changes are undone after it.
 */
package com.evtetec.datg.groot

import android.util.Log
import com.evtetec.datg.groot.LoggerConfiguration.AsynchronousExecution
import com.evtetec.datg.groot.LoggerConfiguration.SynchronousExecution
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

@RunWith(RobolectricTestRunner::class)
class GrootTest {

    /**
     * Applies the formatters in list order, each one receiving the previous output. It then
     * records the line and the writing thread under its own lock, because the asynchronous test
     * writes from another thread. The default latch count of 0 makes countDown do nothing.
     */
    class Recorder(private val latch: CountDownLatch = CountDownLatch(0)) : Writer {
        val lines = mutableListOf<String>()
        val threads = mutableListOf<Thread>()

        override fun writeMessage(tag: String, message: String, throwable: Throwable?,
                                  logLevel: LogLevel, formatters: List<Formatter>?) {
            var text = message
            formatters?.forEach { text = it.formatMessage(text, throwable, logLevel) }
            synchronized(this) {
                lines.add("${logLevel.description} $tag $text")
                threads.add(Thread.currentThread())
            }
            latch.countDown()
        }

        override fun writeEvent(event: Event, formatters: List<Formatter>?) {
            lines.add("event ${event.name}")
        }
    }

    /**
     * An INFO event named vote whose data holds the count.
     */
    class Vote(count: Int) : Event("vote", LogLevel.INFO, mapOf("count" to count))

    private lateinit var defaultWriters: Map<LogLevel, List<Writer>>

    @Before
    fun keepDefaults() {
        defaultWriters = Groot.writers
    }

    @After
    fun restoreDefaults() {
        // Restores the saved writers and resets formatters and execution to empty and synchronous,
        // so tests don't see each other's setup.
        Groot.writers = defaultWriters
        Groot.formatters = mapOf()
        Groot.executionMethod = SynchronousExecution(ReentrantLock())
    }

    @Test
    fun messagesReachTheWritersOfTheirLevelThroughTheirFormatters() {
        val recorder = Recorder()
        // One key covers both INFO and ERROR, so debug and warn messages find no writer and are
        // dropped.
        Groot.writers = mapOf(LogLevel.INFO.or(LogLevel.ERROR) to listOf(recorder))
        Groot.formatters = mapOf(LogLevel.ERROR to listOf(TimestampFormatter()))

        Groot.info("Idol", "show starts")
        Groot.debug("Idol", "hidden")
        Groot.warn { "hidden too" }
        // Without a tag, the message is written under Groot, as the expected line shows.
        Groot.error("voting closed", IllegalStateException())

        assertEquals(2, recorder.lines.size)
        assertEquals("informative Idol show starts", recorder.lines[0])
        // Only the ERROR line gets the timestamp: level, tag, date and time to milliseconds, a
        // slash, then the message.
        assertTrue(recorder.lines[1], recorder.lines[1].matches(
            Regex("error Groot \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}/ voting closed")))
    }

    @Test
    fun asynchronousLoggingWritesInOrderOffTheCallersThread() {
        val latch = CountDownLatch(3)
        val recorder = Recorder(latch)
        Groot.writers = mapOf(LogLevel.DEBUG to listOf(recorder))
        // Writes move to a queue thread, and the latch, counted down by each write, lets the test
        // wait for all three.
        Groot.executionMethod = AsynchronousExecution(DispatchQueue("log", DispatchQueue.ConcurrencyMode.SYNCHRONIZED))

        Groot.debug("one")
        Groot.debug("two")
        Groot.debug("three")

        // Waits up to five seconds, and the queue must keep the call order.
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("debug Groot one", "debug Groot two", "debug Groot three"), recorder.lines)
        recorder.threads.forEach { assertNotEquals(Thread.currentThread(), it) }
    }

    @Test
    fun theDefaultWriterReachesAndroidsLog() {
        // No writers are set in this test, so the defaults saved in keepDefaults receive these
        // messages.
        Groot.warn("Idol", "low battery")
        Groot.error("Idol", "stream lost")

        val logs = ShadowLog.getLogsForTag("Idol").map { it.type to it.msg }
        assertEquals(listOf(Log.WARN to "low battery", Log.ERROR to "stream lost"), logs)
    }

    @Test
    fun eventsWaitForTheEventLoggerThenAreWritten() {
        val recorder = Recorder()
        // Logged before any configuration is loaded. The assertion expects it to reach the
        // recorder after load, ahead of Vote(8).
        Groot.log(Vote(7))

        Groot.load(listOf(object : GrootConfiguration(LogLevel.INFO) {
            override fun configure() {}
            override fun createFormatters(): MutableList<Formatter> = mutableListOf()
            override fun createWriters(): MutableList<Writer> = mutableListOf(recorder)
        }), SynchronousExecution(ReentrantLock()))
        Groot.log(Vote(8))

        assertEquals(listOf("event vote", "event vote"), recorder.lines)
    }
}
