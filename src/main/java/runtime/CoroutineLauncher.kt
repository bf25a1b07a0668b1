/*
 * Starts a block as a coroutine dispatched on the given executor, in a fresh scope on each call,
 * so nothing here cancels the block or waits for it.
 */
package runtime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.ExecutorService

object CoroutineLauncher {
    /** Runs the block as a coroutine on the given executor. */
    fun launch(executor: ExecutorService, block: suspend () -> Unit) {
        CoroutineScope(executor.asCoroutineDispatcher()).launch { block() }
    }
}
