/*
 * Supplies one shared single-thread executor whose daemon worker never keeps the process alive;
 * tasks run one at a time in submission order.
 */
package runtime

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The one single-thread executor that all the SDK's work runs on, in call order. */
object TaskExecutor {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ZalmeVio-worker").apply { isDaemon = true }
    }

    fun getInstance(): ExecutorService = executor
}
