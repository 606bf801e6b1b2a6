/*
 * Maps entitlement errors to instrumentation error codes.
 */
package com.evtetec.datg.novacorps.player.extension

import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.nebula.entitlement.model.EntitlementError

internal fun List<EntitlementError>?.translateEntitlementError(): ErrorCode {
    // Only the first error is used, and its code is compared by its string form with each known
    // ErrorCode's toString.
    val errorStatus = this?.firstOrNull()?.code?.toString()
    return when (errorStatus) {
        ErrorCode.APP_DEVICE_CHECK_FAILED.toString() -> ErrorCode.APP_DEVICE_CHECK_FAILED
        ErrorCode.USER_ACCESS_CHECK_FAILED.toString() -> ErrorCode.USER_ACCESS_CHECK_FAILED
        ErrorCode.PARENTAL_CONTROL_BLOCKED.toString() -> ErrorCode.PARENTAL_CONTROL_BLOCKED
        ErrorCode.INVALID_PARENTAL_CONTROL_PIN.toString() -> ErrorCode.INVALID_PARENTAL_CONTROL_PIN
        ErrorCode.CONCURRENCY_MONITORING_LIMIT.toString() -> ErrorCode.CONCURRENCY_MONITORING_LIMIT
        ErrorCode.UNSUPPORTED_MVPD.toString() -> ErrorCode.UNSUPPORTED_MVPD
        else -> {
            // Null or empty lists and unrecognised codes all map to ENTITLEMENT_FAILED.
            ErrorCode.ENTITLEMENT_FAILED
        }
    }
}
