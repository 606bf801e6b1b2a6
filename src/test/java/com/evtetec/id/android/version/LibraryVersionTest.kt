/*
 * Checks that LibraryVersion.versionFromString turns text into a three-part version. Missing parts
 * are filled with zero and parts past the third are dropped. The raw text is kept, and text that
 * doesn't start with a number gives null. Versions compare numerically by major, then minor, then
 * patch.
 */
package com.evtetec.id.android.version

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryVersionTest {

    private fun version(text: String) = LibraryVersion.versionFromString(text)!!

    @Test
    fun versionsAreParsedFromText() {
        assertEquals("2.10.0", version("v2.10").description)
        assertEquals("1.2.3", version("1.2.3.4").description)
        assertEquals("3.0.0", version("3").description)
        assertEquals("v2.10", version("v2.10").rawVersion)
        assertNull(LibraryVersion.versionFromString("beta"))
        assertNull(LibraryVersion.versionFromString(".5"))
    }

    @Test
    fun versionsCompareByMajorThenMinorThenPatch() {
        // Minor parts compare as numbers: 2 is below 10, although "10" would sort first as text.
        assertTrue(version("1.2.3") < version("1.10.0"))
        assertTrue(version("2.0.0") > version("1.99.99"))
        assertTrue(version("1.2.3") < version("1.2.4"))
        assertEquals(0, version("v1.2").compareTo(version("1.2.0")))
        assertEquals(version("v1.2"), version("1.2.0"))
    }
}
