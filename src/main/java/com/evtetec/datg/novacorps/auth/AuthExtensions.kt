/*
 * Adds an optional timeout to a preauthorization check. A positive timeoutMs switches to a
 * fallback once that many milliseconds pass: either every given brand marked preauthorized, or an
 * error. A null or non-positive value returns the stream unchanged.
 */
package com.evtetec.datg.novacorps.auth

import com.evtetec.datg.nebula.config.model.Brand
import com.evtetec.datg.novacorps.auth.models.PreauthorizedResource
import java.util.concurrent.TimeUnit
import io.reactivex.Single

fun Single<List<PreauthorizedResource>>.addTimeoutToPreAuthCheckIfProvided(resources: List<Brand>, timeoutMs: Long?,
                                                                           passThrough: Boolean = false)
    : Single<List<PreauthorizedResource>> {
    // On timeout, either report every resource as preauthorized or fail with an error
    if (timeoutMs != null && timeoutMs > 0) {
        val resourceForError =
            if (passThrough) {
                Single.just(resources.map { resource -> PreauthorizedResource(resource, true) })
            } else {
                Single.error(Throwable("Error checking preauthorized resources, request timed out"))
            }

        // The fallback is subscribed only if the source has not emitted in time.
        return this.timeout(timeoutMs, TimeUnit.MILLISECONDS, resourceForError)
    }
    return this
}
