/*
 * A CompletableFuture that is settled by succeed or fail; the first settlement wins.
 */
package tasks

import java.util.concurrent.CompletableFuture

class TaskResult<T> : CompletableFuture<T>() {
    fun succeed(result: T) {
        complete(result)
    }

    fun fail(e: Exception) {
        completeExceptionally(e)
    }
}
