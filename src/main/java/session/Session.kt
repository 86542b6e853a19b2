/*
 * A session holds its current state; a state bundles a key, a prepare step and a connection that
 * is created lazily.
 */
package session

class Session(val onStateApplied: Runnable) {
    var state: SessionState? = null
}

class SessionState(private val key: Any?, val prepare: Runnable, val handle: Lazy<Connection>?) {
    fun key(): Any? = key
}

class Connection(@Volatile var active: Boolean) {
    fun isActive(): Boolean = active
}
