// Stand-in for the measurement library's work processor: p the messenger, q the InstanceRegistry of an api; v stops the work of a token.
package com.google.android.gms.internal.measurement

import processing.StartToken
import processing.WorkProcessor
import processing.WorkerRunner

class H1_2(val p: Any?, val q: Any?) : WorkProcessor() {
    val runners = HashMap<StartToken, WorkerRunner>()

    fun v(token: StartToken, reason: Int) {
        val runner = synchronized(lock) { runners.remove(token) }
        runner?.future?.cancel(true)
    }
}
