/*
 * Converts a zone's offset at the given instant, daylight saving included, into hours: 19,800,000
 * ms gives 5.5.
 */
package app.tracking

import java.util.TimeZone

object TimeZoneOffset {
    /** Hours from UTC at that time, in the default zone when none is given. */
    fun offset(timeMillis: Long, timeZone: TimeZone?): Double =
        (timeZone ?: TimeZone.getDefault()).getOffset(timeMillis) / 3_600_000.0
}
