/*
 * Carries the outcome of one request: status code, URL, elapsed time, raw body bytes and headers.
 * It can be sent through an Android Parcel. Equality and hashing compare the body by content. The
 * body's text form is decoded only when it is first read.
 */
package com.evtetec.datg.rocket

import android.os.Parcel
import android.os.Parcelable
import com.evtetec.datg.drax.writeParcelMap
import java.util.Arrays

class Response(
        val code: Int,
        val requestUrl: String,
        val duration: Long,
        val body: ByteArray? = null,
        val headers: Map<String, String?>? = null
) : Parcelable {

    /**
     * Counts body bytes only, so a null body and an empty array both give 0.
     */
    val contentLength: Long = body?.size?.toLong() ?: 0

    /**
     * Decoded once on first access and then cached; stays null when there is no body.
     */
    val stringBody: String? by lazy {
        body?.let { ByteArrayUtils.decodeString(it) }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Response) return false
        if (code != other.code) return false
        if (requestUrl != other.requestUrl) return false
        if (duration != other.duration) return false
        // Arrays.equals compares contents, while == on arrays compares identity and would make two
        // responses with equal bytes unequal.
        if (!Arrays.equals(body, other.body)) return false
        return headers == other.headers
    }

    override fun hashCode(): Int {
        var result = code
        result = 31 * result + requestUrl.hashCode()
        result = 31 * result + duration.hashCode()
        // Uses the content hash so that responses equal under equals also hash equally.
        result = 31 * result + (body?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (headers?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Response(code=$code, requestUrl='$requestUrl', duration=$duration,body=${Arrays.toString(body)}, headers=$headers)"
    }

    /*
     * parcelable
     */

    @Suppress("UNCHECKED_CAST")
    constructor(source: Parcel) : this(
            code = source.readInt(),
            requestUrl = source.readString()!!,
            duration = source.readLong(),
            body = source.createByteArray(),
            headers = if (source.readByte() == 1.toByte()) mutableMapOf<String, String?>()
                    .apply { source.readMap(this, String::class.java.classLoader) } else null
    )

    /**
     * The write order must mirror the Parcel constructor: int, string, long, byte array, then
     * headers. The reader takes a leading byte of 1 to mean a map follows; any other value means
     * null headers.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(code)
        dest.writeString(requestUrl)
        dest.writeLong(duration)
        dest.writeByteArray(body)
        dest.writeParcelMap(headers)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Response> = object : Parcelable.Creator<Response> {
            override fun createFromParcel(source: Parcel): Response = Response(source)
            override fun newArray(size: Int): Array<Response?> = arrayOfNulls(size)
        }
    }
}
