package com.evtetec.datg.groot

import com.evtetec.datg.groot.telemetry.ApiEvent
import com.evtetec.datg.rocket.Response
import io.reactivex.Single

/**
 * Extension function to track API events when given a successful response.
 */
internal fun Single<Response>.track(): Single<Response> = map {
    // Records the response as an API event, then passes the same response on unchanged.
    ApiEvent().response(it)
    it
}
