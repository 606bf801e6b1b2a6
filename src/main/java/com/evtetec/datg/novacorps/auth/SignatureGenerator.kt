/*
 * Produces Base64 HMAC-SHA1 signatures of a string under a string key, and wraps Android Base64 in
 * helpers that use NO_WRAP, so the output has no line breaks.
 */
package com.evtetec.datg.novacorps.auth

import android.util.Base64
import com.evtetec.datg.groot.Groot
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets.UTF_8

object SignatureGenerator {

    private const val signatureAlgorithm = "HmacSHA1"

    /**
     * Returns null both for null input and when decoding throws, so callers cannot tell those two
     * cases apart.
     */
    fun base64Decode(s: String?): ByteArray? {
        if (s == null) {
            return null
        }

        try {
            return Base64.decode(s.toByteArray(UTF_8), Base64.NO_WRAP)
        } catch (e: Exception) {
            Groot.error("SignatureGenerator: error on base64 decode " + e.message)
        }

        return null
    }

    fun base64Encode(bs: ByteArray?): String? {
        if (bs == null) {
            return null
        }

        try {
            val bytes = Base64.encode(bs, Base64.NO_WRAP)
            return String(bytes, UTF_8)
        } catch (e: Exception) {
            Groot.error("SignatureGenerator: error on base64 encode " + e.message)
        }

        return null
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun generateSignature(key: String, inData: String): String? {
        try {
            // The key and the data are both taken as UTF-8 bytes, and the raw MAC bytes are then
            // Base64-encoded by base64Encode, which can itself return null.
            val signingKey = SecretKeySpec(key.toByteArray(UTF_8), signatureAlgorithm)
            val mac = Mac.getInstance(signatureAlgorithm)
            mac.init(signingKey)
            val signature = mac.doFinal(inData.toByteArray(UTF_8))
            return base64Encode(signature)
        } catch (e: Exception) {
            Groot.error("SignatureGenerator: error generating signature " + e.message)
            // Unlike the Base64 helpers, this method logs the failure and rethrows it instead of
            // returning null.
            throw e
        }

    }
}
