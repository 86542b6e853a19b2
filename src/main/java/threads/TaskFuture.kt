/*
 * A future that is failed with an Exception, and a runner holding a thread priority and a
 * StrictMode policy.
 */
package threads

import android.os.StrictMode
import java.util.concurrent.CompletableFuture

class TaskFuture<T> : CompletableFuture<T>() {
    fun fail(e: Exception) {
        completeExceptionally(e)
    }
}

class PriorityRunner(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy?)
