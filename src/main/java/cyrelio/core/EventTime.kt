/*
 * Accumulates a timer's running time in elapsedRealtime milliseconds. A pause stops the clock and
 * end freezes it, and repeated or out-of-order calls are ignored. For example, a timer started at
 * 1000, paused at 1300, resumed at 2000 and ended at 2500 has a duration of 300 + 500 = 800.
 */
package cyrelio.core

/** One timer, on elapsedRealtime: when it last started, how long it has run, paused or ended. */
class EventTime(private var startTime: Long) {
    var duration: Long = 0
        private set
    private var paused = false
    var ended = false
        private set

    fun pause(time: Long) {
        if (paused || ended) return
        duration += time - startTime
        paused = true
    }

    fun resume(time: Long) {
        if (!paused || ended) return
        startTime = time
        paused = false
    }

    fun end(time: Long) {
        if (ended) return
        if (!paused) duration += time - startTime
        ended = true
    }
}
