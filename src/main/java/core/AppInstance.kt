/*
 * Keeps a process-wide map from name to app and logs failed replies from the Dart side. An app
 * registers itself when it is constructed and leaves the map only through delete.
 */
package core

import android.util.Log

/** Logs a failed reply from the Dart side: not a list, or a list of more than one item ([code, message, details]). */
class DispatchCallback(val kind: Int) {
    fun onReply(reply: Any?) {
        if (reply !is List<*> || reply.size > 1) Log.e("DispatchCallback", "Reply failed: $reply")
    }
}

/** An app, registered by name from its creation until [delete]. */
class AppInstance(val name: String) {
    init {
        synchronized(apps) { apps[name] = this }
    }

    fun delete() {
        // remove(name, this) is false when the name is gone or belongs to another instance, so a
        // second delete fails the check with IllegalStateException.
        synchronized(apps) { check(apps.remove(name, this)) { "AppInstance $name was deleted" } }
    }

    companion object {
        private val apps = HashMap<String, AppInstance>()

        /**
         * The lookup and the throw both happen after the lock is released; a name that was deleted
         * throws in the same way as one never registered.
         */
        fun getInstance(name: String): AppInstance = synchronized(apps) { apps[name] } ?: throw IllegalStateException("AppInstance $name doesn't exist")
    }
}
