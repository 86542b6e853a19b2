/*
 * Creates asynchronous handlers on a looper. ProfileTask records the current time in the profiles
 * preferences only when kind is 0.
 */
package profiles

import android.content.Context
import android.os.Handler
import android.os.Looper

object HandlerFactory {
    fun create(looper: Looper): Handler = Handler.createAsync(looper)
}

class ProfileTask(val context: Context, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) {
            // apply writes to disk in the background, while the in-memory preferences change at
            // once.
            context.getSharedPreferences("profiles", Context.MODE_PRIVATE).edit().putLong("written", System.currentTimeMillis()).apply()
        }
    }
}
