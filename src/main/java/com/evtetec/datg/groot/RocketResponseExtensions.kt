package com.evtetec.datg.groot

import com.evtetec.datg.groot.telemetry.ApiEvent
import com.evtetec.datg.rocket.Response
import p1.t_2

/**
 * Extension function to track API events when given a successful response.
 */
internal fun t_2<Response>.track(): t_2<Response> = q {
    // Records the response as an API event, then passes the same response on unchanged.
    ApiEvent().response(it)
    it
}
