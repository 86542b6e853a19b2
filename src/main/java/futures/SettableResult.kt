/*
 * Lets outside code complete a ListenableResult once, with a value, a Cancellation marker or
 * another result's value.
 */
package futures

import concurrent.ListenableResult

class Cancellation(val wasInterrupted: Boolean)

/** A result completed from outside: set, cancelled, or following another result. */
class SettableResult : ListenableResult() {
    fun set(result: Any?) {
        complete(result)
    }

    fun setFuture(future: ListenableResult) {
        // Copies the other result's value when that result completes; the copy does nothing if
        // this result has already ended.
        future.addListener { complete(future.value) }
    }

    fun cancel(mayInterruptIfRunning: Boolean) {
        complete(Cancellation(mayInterruptIfRunning))
    }
}
