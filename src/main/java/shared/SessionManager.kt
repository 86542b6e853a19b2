/*
 * Holds deferred and lazily filled providers, tracks sessions by set and by key, and settles tile
 * requests from decoded replies.
 */
package shared

import android.util.Log
import inject.ProviderHandler
import inject.ValueProvider
import maps.TileRequest
import session.Session
import support.ReplyChannel

class DeferredProvider(var handler: ProviderHandler?) {
    /**
     * Starts as EMPTY, whose get returns null.
     */
    var delegate: ValueProvider = EMPTY

    companion object {
        /**
         * A single shared placeholder, so a check for identity with EMPTY is enough to tell that
         * no delegate has been set.
         */
        val EMPTY = ValueProvider { null }
    }
}

class LazyValueSet {
    /**
     * Stays null until it is assigned; the tests expect providers to collect in pending until
     * then.
     */
    var values: MutableSet<Any?>? = null
    val pending = HashSet<ValueProvider>()
}

class SessionManager {
    val pending = HashSet<Session>()
    val active = HashSet<Session>()
    val byKey = HashMap<Any?, Session>()

    /** Puts [session] in byKey under its state's key when that state's connection is active. */
    fun update(session: Session) {
        val state = session.state ?: return
        // Reading value creates the connection on first use. A missing state, a null handle or an
        // inactive connection leaves byKey unchanged.
        if (state.handle?.value?.isActive() == true) byKey[state.key()] = session
    }
}

/** A one-item answer sets the request's tile; any other is logged. The request is done either way. */
class TileReply(val request: TileRequest, val kind: Int, val channelName: String) : ReplyChannel.Reply {
    override fun reply(message: Any?) {
        // A successful answer is a one-item list; a failure list such as [code, message, details]
        // has more items and is logged.
        if (message is List<*> && message.size == 1) {
            request.tile = message[0]
        } else {
            Log.e("TileReply", "$channelName failed: $message")
        }
        // The latch is counted down on both paths, so a waiter on done is always released.
        request.done.countDown()
    }
}
