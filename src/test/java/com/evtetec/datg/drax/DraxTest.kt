/*
 * Checks the nullable Parcel helpers by writing each value, rewinding and reading it back, with
 * null included. Also checks that executeJavascriptMaybe evaluates the given script and turns its
 * callback result into a Maybe that emits a value or completes empty.
 */
package com.evtetec.datg.drax

import android.os.Bundle
import android.os.Parcel
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date
import com.evtetec.datg.drax.readBoolean as readNullableBoolean

@RunWith(RobolectricTestRunner::class)
class DraxTest {

    enum class Round { AUDITION, FINAL }

    /**
     * Rewinding to 0 makes the read start at the first written byte, and finally recycles the
     * parcel even when the read throws.
     */
    private fun <T> roundTrip(write: Parcel.() -> Unit, read: Parcel.() -> T): T {
        val parcel = Parcel.obtain()
        try {
            parcel.write()
            parcel.setDataPosition(0)
            return parcel.read()
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun eachParcelHelperRoundTripsItsValueAndNull() {
        for (value in listOf(true, false, null)) {
            // The alias makes the call reach the imported extension, because a Parcel member named
            // readBoolean would win over an extension of the same name.
            assertEquals(value, roundTrip({ writeBoolean(value) }, { readNullableBoolean() }))
        }
        // Date(1234) is 1234 milliseconds, so the round trip must keep millisecond precision.
        assertEquals(Date(1234), roundTrip({ writeDate(Date(1234)) }, { readDate() }))
        assertNull(roundTrip({ writeDate(null) }, { readDate() }))
        assertEquals(Round.FINAL, roundTrip({ writeParcelEnum(Round.FINAL) }, { readParcelEnum(Round::class.java) }))
        assertNull(roundTrip({ writeParcelEnum(null) }, { readParcelEnum(Round::class.java) }))
        assertEquals(listOf("a", "b"), roundTrip({ writeParcelList(listOf("a", "b")) }, { readParcelList(String::class.java) }))
        // The explicit type argument is needed because a bare null supplies no element type.
        assertNull(roundTrip({ writeParcelList<String>(null) }, { readParcelList(String::class.java) }))
        assertEquals(mapOf("k" to "v"), roundTrip({ writeParcelMap(mapOf("k" to "v")) }, { readParcelMap<String, String>(String::class.java) }))
        assertNull(roundTrip({ writeParcelMap<String, String>(null) }, { readParcelMap<String, String>(String::class.java) }))

        val bundle = Bundle().apply { putString("name", "Cy") }
        // Only the name entry is compared, since the read yields a new Bundle.
        assertEquals("Cy", roundTrip({ writeParcelParcelable(bundle, 0) }, { readParcelParcelable(Bundle::class.java) })!!.getString("name"))
        assertNull(roundTrip({ writeParcelParcelable(null, 0) }, { readParcelParcelable(Bundle::class.java) }))
        assertEquals("Cy", roundTrip({ writeParcelTypedList(listOf(bundle)) }, { readParcelTypedList(Bundle.CREATOR) })!![0].getString("name"))
        assertNull(roundTrip({ writeParcelTypedList<Bundle>(null) }, { readParcelTypedList(Bundle.CREATOR) }))
    }

    @Test
    fun javascriptResultIsEmittedAndNullCompletesEmpty() {
        val webView = WebView(RuntimeEnvironment.getApplication())

        // There are three cases: "42" emits that string, while the string "null" and a null
        // callback value both complete with no value.
        for ((result, expected) in listOf("42" to listOf("42"), "null" to listOf(), null to listOf())) {
            // Each pass subscribes anew, so the shadow's last script and callback belong to this
            // pass.
            val observer = webView.executeJavascriptMaybe("answer()").test()
            assertEquals("answer()", shadowOf(webView).lastEvaluatedJavascript)

            // The script is not run here, so the test delivers the result through the recorded
            // callback.
            shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(result)

            observer.assertComplete().assertNoErrors()
            assertEquals(expected, observer.values())
        }
    }
}
