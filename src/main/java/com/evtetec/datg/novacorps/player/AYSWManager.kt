/*
 * Tracks whether the viewer has gone long enough without activity to be asked if they are still
 * watching, and supplies a timer for how long that prompt stays up. startInactivityTimer attaches
 * a debounce to a subject, so each resetInactivityTimer push restarts the countdown. Only when
 * inactivityInterval milliseconds pass with no push does shouldPromptStillWatching become true.
 * stopInactivityTimer disposes that subscription and clears the flags, so a later start can
 * subscribe again.
 */
package com.evtetec.datg.novacorps.player

import com.evtetec.datg.groot.Groot
import com.evtetec.datg.nebula.config.Guardians
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Both the alert timer and the inactivity debounce run on timerScheduler.
 */
internal class AYSWManager constructor(private val timerScheduler: Scheduler = Schedulers.computation()) {

    // The time allowed after an alert is shown before the alert times out.
    private val alertDuration: Long = Guardians.continuousPlayback?.areYouStillWatchingAlertDuration
            ?: DEFAULT_ALERT_DURATION

    // The time without a reset allowed before the user should be prompted.
    private val inactivityInterval: Long = Guardians.continuousPlayback?.areYouStillWatchingInterval
            ?: DEFAULT_INACTIVITY_INTERVAL

    /**
     * Guards startInactivityTimer so a second call before stopInactivityTimer does not add another
     * debounce subscription.
     */
    private var hasBeenInitialized: Boolean = false
    private var inactivityCountDownDisposable: Disposable? = null
    private var inactivityCountDownTimerSubject = PublishSubject.create<Unit>()

    fun alertTimeout(): Completable {
        // A duration of zero or less gives a Completable that never completes, so the alert never
        // times out.
        return if (alertDuration > 0) {
            Completable.timer(alertDuration, TimeUnit.MILLISECONDS, timerScheduler)
        } else {
            Completable.never()
        }
    }

    /**
     * Restarts the inactivity countdown.
     */
    fun resetInactivityTimer() {
        Groot.debug(TAG, "Resetting countdown timer.")
        // Each emission restarts the debounce window. Before startInactivityTimer, it reaches only
        // subscribers of inactivityTimerObservable.
        inactivityCountDownTimerSubject.onNext(Unit)
        shouldPromptStillWatching = false
    }

    fun startInactivityTimer() {
        // A non-positive interval disables the countdown. With the default 7200000 ms, the flag
        // turns true two hours after the last reset.
        if (!hasBeenInitialized && inactivityInterval > 0) {
            Groot.debug(TAG, "Starting countdown timer.")
            inactivityCountDownDisposable = inactivityCountDownTimerSubject
                    .debounce(inactivityInterval, TimeUnit.MILLISECONDS, timerScheduler)
                    .subscribe {
                        Groot.debug(TAG, "Countdown timer finished. Inactivity interval reached.")
                        shouldPromptStillWatching = true
                    }

            // Clears any prompt left from an earlier run before the new countdown begins.
            shouldPromptStillWatching = false
            hasBeenInitialized = true

            // Kick off initial countdown
            inactivityCountDownTimerSubject.onNext(Unit)
        }
    }

    fun stopInactivityTimer() {
        Groot.debug(TAG, "Stopping countdown timer.")
        shouldPromptStillWatching = false
        hasBeenInitialized = false
        // Only the debounce subscription is disposed. The subject stays live, so later resets
        // still reach inactivityTimerObservable subscribers.
        inactivityCountDownDisposable?.dispose()
    }

    /**
     * Callers read this to decide whether to show the prompt. Only this class changes it.
     */
    var shouldPromptStillWatching = false
        private set

    /**
     * Returns the same subject that receives every reset and the initial kick-off, one Unit each.
     */
    fun inactivityTimerObservable(): Observable<Unit> {
        return inactivityCountDownTimerSubject
    }

    companion object {
        private const val TAG = "AYSWManager"
        /**
         * Both defaults are in milliseconds: two minutes for the alert and two hours of
         * inactivity.
         */
        const val DEFAULT_ALERT_DURATION = 120000L
        const val DEFAULT_INACTIVITY_INTERVAL = 7200000L
    }
}
