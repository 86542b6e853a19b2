// Stand-in for the messaging plugin's background service: its executor keeps the intents it dispatches.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    companion object {
        val w = BackgroundExecutor()
    }
}

class BackgroundExecutor {
    val dispatched = ArrayList<Intent?>()

    fun dispatchIntent(intent: Intent?, latch: CountDownLatch?) {
        synchronized(dispatched) { dispatched.add(intent) }
        latch?.countDown()
    }
}
