// Stand-in for WorkManager's ConstraintTrackingWorker: t its lock, u constraints unmet, v its result.
package androidx.work.impl.workers

import futures.SettableResult

class ConstraintTrackingWorker {
    val t = Any()
    @Volatile var u = false
    val v = SettableResult()
}
