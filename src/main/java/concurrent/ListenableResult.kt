/*
 * Holds a result that completes at most once and notifies its listeners. The lock guards isDone
 * and the listener list, but listeners always run outside the lock.
 */
package concurrent

class PendingTask

/** Set once: the first [complete] wins. Listeners run on completion, or at once when done. */
open class ListenableResult {
    private val listeners = ArrayList<Runnable>()
    @Volatile var isDone = false
        private set
    @Volatile var value: Any? = null
        private set

    fun addListener(listener: Runnable) {
        synchronized(this) {
            if (!isDone) {
                listeners.add(listener)
                return
            }
        }
        // This line is reached only once the result is done, so a late listener runs at once on
        // the caller's thread.
        listener.run()
    }

    protected fun complete(result: Any?): Boolean {
        synchronized(this) {
            if (isDone) return false
            value = result
            isDone = true
        }
        // No listener can be added during this loop, because addListener checks isDone under the
        // same lock.
        for (listener in listeners) listener.run()
        return true
    }
}
