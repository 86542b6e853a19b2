/*
 * Sends method calls to the Dart side as Java-serialized bytes. CallChannel wraps the method name
 * and its arguments in a two-item list, encodes it, and decodes any reply bytes before passing
 * them to the caller's callback.
 */
package messaging

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** The Dart side; the host hands it in. */
interface Messenger {
    fun send(channel: String, message: ByteArray?, reply: ((ByteArray?) -> Unit)?)
}

/** Encodes messages with Java serialization. */
open class DefaultCodec {
    fun encode(message: Any?): ByteArray {
        val bytes = ByteArrayOutputStream()
        // use closes the object stream, which flushes it into bytes before toByteArray reads them.
        ObjectOutputStream(bytes).use { it.writeObject(message) }
        return bytes.toByteArray()
    }

    /**
     * Null bytes decode to null without reading anything.
     */
    fun decode(bytes: ByteArray?): Any? = if (bytes == null) null else ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
}

/** A method channel to the Dart side. */
class CallChannel(val messenger: Messenger?, val name: String) {
    var handler: Any? = null
        private set

    fun setHandler(handler: Any?) {
        this.handler = handler
    }

    fun invoke(method: String, arguments: Any?, result: ((Any?) -> Unit)?) {
        val codec = DefaultCodec()
        // With no messenger, nothing is sent and result is never called. A null result sends the
        // message with no reply hook.
        messenger?.send(name, codec.encode(arrayListOf(method, arguments)), if (result == null) null else { bytes -> result(codec.decode(bytes)) })
    }
}

class MethodCall(val method: String, val arguments: Any?)
