/*
 * Channels and holders for talking to the Dart side. ReplyChannel encodes with its codec and
 * decodes answers for the reply. Injector keeps one shared default plus a loader that supplies the
 * asset bundle path.
 */
package support

import android.content.res.AssetManager
import io.flutter.view.FlutterCallbackInformation
import loader.AppLoader
import messaging.DefaultCodec
import messaging.Messenger
import threads.TaskFuture

/** Sends messages to the Dart side on [name]; the decoded answer goes to the reply. */
class ReplyChannel(val messenger: Messenger, val name: String, val codec: DefaultCodec, val taskQueue: Any?) {
    fun interface Reply {
        fun reply(message: Any?)
    }

    fun send(message: Any?, reply: Reply?) {
        // A null reply sends the message with no hook, so any answer is dropped.
        messenger.send(name, codec.encode(message), if (reply == null) null else { bytes -> reply.reply(codec.decode(bytes)) })
    }
}

class ApiChannel(val messenger: Any?, val suffix: String)

class TaskHolder(val future: TaskFuture<*>)

/**
 * A data class, so ids with equal strings are equal as map keys and set members.
 */
data class WorkId(val id: String)

/** The Dart callback that the engine runs (kind 19), with the assets it loads from. */
class Injector(val assets: AssetManager?, val bundlePath: String?, val information: FlutterCallbackInformation?, val kind: Int) {
    var loader: Any? = AppLoader()

    companion object {
        // The shared instance has no assets, no bundle path and no callback information, and its
        // kind is 0.
        private val shared = Injector(null, null, null, 0)

        fun instance(): Injector = shared
    }
}
