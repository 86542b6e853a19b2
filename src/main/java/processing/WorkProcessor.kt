/*
 * Work-processing state: a lock, the listeners told of each executed work id, and a runner's
 * settable future.
 */
package processing

import futures.SettableResult
import support.WorkId

open class WorkProcessor {
    val lock = Any()
    val listeners = ArrayList<ExecutionListener>()
}

fun interface ExecutionListener {
    fun onExecuted(id: WorkId, needsReschedule: Boolean)
}

class WorkerRunner {
    val future = SettableResult()
}

class StartToken(val id: WorkId)
