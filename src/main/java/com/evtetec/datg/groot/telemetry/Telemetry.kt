package com.evtetec.datg.groot.telemetry

import android.annotation.SuppressLint

import com.evtetec.datg.groot.Event
import com.evtetec.datg.groot.Groot
import com.evtetec.datg.groot.LogLevel
import com.evtetec.datg.groot.telemetry.api.TelemetryRequest

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

/**
 * Telemetry is a thin wrapper around Groot loggers to write logged session information
 * to an external API endpoint.
 */

@SuppressLint("StaticFieldLeak")
object Telemetry {
    private const val TAG = "Telemetry"
    var storage: TelemetryInternalStorage? = null
        private set
    var config: TelemetryConfiguration? = null
        private set
    private var compositeDisposable: CompositeDisposable? = null
    private var exceptionHandler: TelemetryExceptionHandler? = null

    private const val DEFAULT_TIMEOUT_SECONDS = 10L

    private val eventConsumer = PublishSubject.create<TelemetryEvent>()
    private val timeoutObserver = BehaviorSubject.createDefault(DEFAULT_TIMEOUT_SECONDS)
    private val idleObserver = BehaviorSubject.createDefault(true)
    /**
     * Never falls back to false in practice, since the subject is created with true.
     */
    val idle get() = idleObserver.value ?: false
    /**
     * No default value, so combineLatest in sendEvents emits nothing until setItemsAvailable has
     * been called once; load does that before initialize.
     */
    private val itemsAvailableObserver = BehaviorSubject.create<Boolean>()
    val itemsAvailable get() = itemsAvailableObserver.value ?: false
    val timeout get() = timeoutObserver.value ?: 0L

    /**
     * Setup chain of commands for telemetry
     */
    private fun initialize() {
        // A repeated load replaces the earlier CompositeDisposable here, so only one storing and
        // one sending chain are held.
        compositeDisposable?.clear()
        compositeDisposable = CompositeDisposable()
        // handle storing of telemetry events
        compositeDisposable?.add(
            eventConsumer
                .subscribeOn(Schedulers.io())
                .subscribe(
                    {
                        // When storage is null, for example after destroy, the event is dropped
                        // and itemsAvailable is not raised.
                        storage?.apply {
                            add(it)
                            // Setting true lets the send chain fire once idle is also true.
                            setItemsAvailable(true)
                        }
                    },
                    { err ->
                        Groot.error(TAG, "Error locally persisting Telemetry events: ${err.message}")
                    }
                )
        )

        // Only the paths of the events actually dispatched are removed. Removal then sets idle
        // back to true, which is what allows the next send.
        compositeDisposable?.add(sendEvents()
            .map { events -> events.map { it.fullPath } }
            .subscribeOn(Schedulers.io())
            .subscribe { files ->
                removeFiles(files)
            })
    }

    /**
     * Remove files from local storage and update idle state
     *
     * @param files files to remove
     */
    internal fun removeFiles(files: List<String?>) {
        // When storage is null, idle is not reset here. destroy sets it to true itself.
        storage?.apply {
            try {
                remove(files)
                // re-check for items remaining on disk
                setItemsAvailable(hasPendingFiles())
                Groot.debug(TAG, "Telemetry local files removed. Dispatching completed.")
            } catch (err: Throwable) {
                Groot.error(TAG, "Error removing Telemetry files: ${err.message}")
            } finally {
                // Idle is restored even if removal fails. Otherwise the send chain, which needs
                // idle, would never fire again.
                setIdle(true)
            }
        }
    }

    /**
     * Set list of elements to emit and arguments to act on
     */
    private fun sendEvents(): Observable<List<TelemetryFileData>> {
        // The result is true only when events are stored and no send is in progress.
        return Observable.combineLatest(
            // Either events have been added.
            itemsAvailableObserver,
            // Or we come out of idle state.
            idleObserver,
            { itemsAvailable, idle -> itemsAvailable && idle }
        )
            .distinctUntilChanged()
            // Has to be not currently sending, and has events to send
            .filter { it }
            // wait for a bit. Use this time to gather any incoming telemetry events
            .delay(timeout, TimeUnit.SECONDS)
            // reset state of "currently sending events" flag to true
            .map { setIdle(false)
                // Because idle is now false, combineLatest yields false, so no second send starts
                // until removeFiles sets idle back to true.
                return@map it }
            // send events to telemetry server
            .flatMapSingle(
                {
                    // A failed fetch or send still ends in removeFiles with an empty list, which
                    // resets idle and keeps later sends possible.
                    dispatchPendingEvents()
                        // catch the error, doing nothing will terminate the rx cycle
                        .onErrorReturn { err ->
                            Groot.error(TAG, "Error fetching pending Telemetry events: $err")
                            // continue cycle loop by returning empty list
                            emptyList()
                        }
                }
            )
    }

    private fun setupExceptionHandler() {
        Groot.debug(TAG, "Setting up telemetry exception handler")

        // set up the handler
        exceptionHandler = TelemetryExceptionHandler(Thread.getDefaultUncaughtExceptionHandler())
        // The previous default handler is kept inside the new one, so it still runs and can be
        // restored by destroy.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler)
    }

    /**
     * Kill all telemetry interactions
     */
    fun destroy() {
        setTimeout(DEFAULT_TIMEOUT_SECONDS)
        compositeDisposable?.clear()
        setIdle(true)
        storage = null
        config = null
        exceptionHandler?.apply {
            // Puts back the handler captured when the exception handler was set up.
            Thread.setDefaultUncaughtExceptionHandler(originalHandler)
        }
    }

    /**
     * Accept Event object from the queue
     * @param event Event object to process
     */
    fun enqueue(event: Event) {
        // Anything that is not a TelemetryEvent is rejected before it is queued.
        event as? TelemetryEvent
            ?: throw IllegalArgumentException("Telemetry can only process TelemetryEvents.")
        // PublishSubject does not buffer, so events enqueued before load has subscribed are lost.
        eventConsumer.onNext(event)
    }

    /**
     * Load Telemetry config
     */
    fun load(configuration: TelemetryConfiguration) {
        Groot.debug(TAG, "Loading Telemetry Configuration $configuration")
        config = configuration
        storage = TelemetryInternalStorage(configuration.context, configuration.messageLimit)
        storage?.apply { setItemsAvailable(hasPendingFiles()) }
        // Must run before initialize, because sendEvents reads timeout once when it builds the
        // chain.
        setTimeout(configuration.messageTimeout ?: DEFAULT_TIMEOUT_SECONDS)
        initialize()
        setupExceptionHandler()
    }


    /**
     * log an arbitrary string with a log level
     */
    fun log(message: String, logLevel: LogLevel) {
        enqueue(LogEvent(message, logLevel).createEvent())
    }

    /**
     * Dispatch all pending telemetry events in local storage
     */
    internal fun dispatchPendingEvents(): Single<List<TelemetryFileData>> {
        // Deferred so config and storage are read on each dispatch. After destroy this yields an
        // error rather than a stale send.
        return Single.defer {
            config?.let { config ->
                storage?.let { storage ->
                    val events = storage.retrievePendingEvents()
                    // Returns the retrieved list, so only those files are removed. Events stored
                    // during the send stay pending.
                    Telemetry
                        .writeToTelemetry(events, config.url)
                        .toSingle { events }
                } ?: Single.error(IllegalStateException("Config or storage was null."))
            } ?: Single.error(IllegalStateException("Config or storage was null."))
        }
    }

    /**
     * Set the state of whether there are telemetry events being sent
     */
    internal fun setIdle(isIdle: Boolean) {
        idleObserver.onNext(isIdle)
    }

    /**
     * Set the state of if telemetry events exist to be sent
     *
     * @param hasItems true telemetry events exist in local storage to be sent
     */
    internal fun setItemsAvailable(hasItems: Boolean) {
        itemsAvailableObserver.onNext(hasItems)
    }

    /**
     * Set the new time frequency to gather telemetry events before sending them
     *
     * @param timeout in seconds
     */
    private fun setTimeout(timeout: Long) {
        timeoutObserver.onNext(timeout)
    }

    /**
     * Send all pending telemetry files to the specified URL
     *
     * @param files TelemetryFileData items containing the secure file path to read with the JSON body
     * @param url
     */
    internal fun writeToTelemetry(files: List<TelemetryFileData>, url: String): Completable {
        return Completable.defer {
            // An empty list makes no network request.
            if (files.isEmpty()) {
                Groot.info(TAG, "No Telemetry events to write.")
                Completable.complete()
            } else {
                TelemetryRequest.sendEvents(files, url).ignoreElement()
            }
        }
    }
}
