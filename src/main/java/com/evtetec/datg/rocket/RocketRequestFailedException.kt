/*
 * Wraps an exception thrown while running a request, keeping the request.
 */
package com.evtetec.datg.rocket

class RocketRequestFailedException(
        val request: Request,
        cause: Throwable,
        message: String? = cause.message
) : Exception("Rocket request failed: $message\nRequest: $request", cause)
