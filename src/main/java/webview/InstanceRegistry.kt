/*
 * Maps instances to ids by identity rather than equals, and passes decoded channel replies to a
 * DispatchCallback.
 */
package webview

import core.DispatchCallback
import java.util.IdentityHashMap
import support.ReplyChannel

class JsChannel(val api: Any?)

class InstanceRegistry {
    val identifiers = IdentityHashMap<Any, Long>()

    /**
     * Returns null for an instance that was never registered.
     */
    fun getIdentifier(instance: Any): Long? = identifiers[instance]
}

class ReplyAdapter(val kind: Int, val callback: DispatchCallback) : ReplyChannel.Reply {
    override fun reply(message: Any?) = callback.onReply(message)
}
