/*
 * Maps a groot error code on an Oops to a VAST error code, using a linear or non-linear table
 * chosen by a flag. Any code without its own entry falls back to the general error of that kind.
 */
package com.evtetec.datg.novacorps.player.ad.extension

import com.evtetec.datg.groot.InstrumentationCode.ErrorCode
import com.evtetec.datg.groot.Oops
import com.evtetec.datg.novacorps.player.ad.VastErrorCode

fun Oops.translateErrorCodeToVastError(isLinear: Boolean): VastErrorCode {
    return if (isLinear) {
        this.translateLinearErrorCodeToVastError()
    } else {
        this.translateNonLinearErrorCodeToVastError()
    }
}

/**
 * Translates a groot error code to a vast error code.
 */
fun Oops.translateLinearErrorCodeToVastError(): VastErrorCode {
    return when (errorCode) {
        ErrorCode.TIMEOUT -> VastErrorCode.TIMEOUT_MEDIA_FILE
        ErrorCode.NOT_FOUND -> VastErrorCode.LINEAR_FILE_NOT_FOUND
        ErrorCode.INVALID_AD_TYPE -> VastErrorCode.MEDIA_FILE_SUPPORTED_NOT_FOUND
        else -> VastErrorCode.LINEAR_GENERAL
    }
}

/**
 * There is no TIMEOUT entry here, so for non-linear ads a timeout yields NON_LINEAR_GENERAL.
 */
fun Oops.translateNonLinearErrorCodeToVastError(): VastErrorCode {
    return when (this.errorCode){
        ErrorCode.NOT_FOUND -> VastErrorCode.NON_LINEAR_CANNOT_FETCH_RESOURCE
        ErrorCode.INVALID_AD_TYPE -> VastErrorCode.NON_LINEAR_NOT_SUPPORTED_TYPE
        else -> VastErrorCode.NON_LINEAR_GENERAL
    }

}
