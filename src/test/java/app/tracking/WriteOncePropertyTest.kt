/*
 * Tests the WriteOnceProperty delegate: reading before any write throws IllegalStateException, and
 * a second assignment is ignored, so the first value is kept.
 */
package app.tracking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WriteOncePropertyTest {
    @Test
    fun onlyTheFirstWriteIsKeptAndAReadBeforeAnyWriteThrows() {
        var name: String by WriteOnceProperty()
        assertThrows(IllegalStateException::class.java) { name.length }
        name = "first"
        name = "second"
        assertEquals("first", name)
    }
}
