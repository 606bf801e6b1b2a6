/*
 * Adds RxJava Single operators for API error handling, 403 profile recovery and retry with
 * backoff. handleApiError wraps any failure in an Oops with an error code chosen by failure type,
 * records an ErrorEvent and re-emits the Oops. handleProfile403 checks both a raw RocketException
 * and one wrapped as an Oops cause, so it works before or after handleApiError.
 * retryUponRequestFailure resubscribes only for request failures, with growing delays.
 */
package com.evtetec.datg.nebula.config

import com.evtetec.datg.groot.InstrumentationCode.Component
import com.evtetec.datg.groot.InstrumentationCode.Element
import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.groot.telemetry.ErrorEvent
import com.evtetec.datg.rocket.RocketException
import com.evtetec.datg.rocket.RocketRequestFailedException
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.math.pow
import org.json.JSONException

/**
 * This method handles the api error and wraps the error in an Oops exception.
 */
fun <T> Single<T>.handleApiError(component: Component, element: Element): Single<T> {
    return this.onErrorResumeNext { error ->
        var errorDescription = "No description for exception. Error when executing ${element.name} from ${component.name}"
        error.message?.let {
            if (it.isNotEmpty()) {
                errorDescription = it
            }
        }
        Oops(error.message, error, component, element).apply {
            when(error) {
                is RocketException -> {
                    // An HTTP status such as 404 is looked up by its string form, falling back to
                    // DEFAULT when no ErrorCode matches.
                    errorCode = ErrorCode.fromResponseCode(error.response.code.toString()) ?: ErrorCode.DEFAULT
                    ErrorEvent().apiError(
                        this.instrumentationCode(),
                        errorDescription,
                        error.request.url,
                        error.response.stringBody ?: "",
                        this
                    )
                }

                is RocketRequestFailedException -> {
                    errorCode = when {
                        // Timeouts are tested before IOException because SocketTimeoutException is
                        // itself an IOException.
                        error.cause is SocketTimeoutException || error.cause is TimeoutException -> ErrorCode.TIMEOUT
                        error.cause is IOException -> ErrorCode.IO
                        else -> ErrorCode.DEFAULT
                    }
                    ErrorEvent().error(
                        this.instrumentationCode(),
                        errorDescription,
                        this
                    )
                }

                is JSONException -> {
                    errorCode = ErrorCode.JSON_PARSING
                    ErrorEvent().error(
                        this.instrumentationCode(),
                        errorDescription,
                        this
                    )
                }

                is SocketTimeoutException, is TimeoutException -> {
                    errorCode = ErrorCode.TIMEOUT
                    ErrorEvent().error(
                        this.instrumentationCode(),
                        errorDescription,
                        this
                    )
                }

                else -> {
                    errorCode = ErrorCode.DEFAULT
                    ErrorEvent().error(
                        this.instrumentationCode(),
                        errorDescription,
                        this
                    )
                }
            }
        }.run {
            // The Oops is emitted as the error and replaces the original throwable downstream.
            return@onErrorResumeNext Single.error(this)
        }
    }
}

fun <T> Single<T>.handleProfile403() : Single<T>{
    return this.onErrorResumeNext { error ->
            val rex = when(error) {
                is RocketException -> error
                is Oops -> error.cause as? RocketException
                else -> null
            }
            if( rex != null && rex.response.code == 403) {
                // A 403 sets a fresh parent profile id, "p" followed by a random UUID, while the
                // original error still propagates unchanged.
                Guardians.setParentProfileId( "p${java.util.UUID.randomUUID()}")
            }
            Single.error<T>(error)
    }
}

/**
 * This method executes a retry mechanism upon a request failure with a given base retry interval, retry limit and time
 * unit and is defaulted to retry request up to 3 times with an exponential backoff of 2 seconds.
 */
fun <T> Single<T>.retryUponRequestFailure(
    baseRetryInterval: Int = 2,
    maxRetries: Int = 3,
    timeUnit: TimeUnit = TimeUnit.SECONDS
): Single<T> {
    return this.retryWhen {
        // Each error is paired with the next attempt index, from 0 to maxRetries minus 1; an error
        // that is not a request failure is rethrown, which ends retrying at once.
        it.zipWith(Flowable.range(0, maxRetries), BiFunction<Throwable, Int, Int> { throwable: Throwable, attempt: Int ->
            if (throwable !is RocketRequestFailedException || attempt >= maxRetries) {
                throw throwable
            } else {
                attempt
            }
        }).flatMap { attempt: Int ->
            Flowable.timer(baseRetryInterval.toDouble().pow(attempt.toDouble()).toLong(), timeUnit)
        }
    }
}
