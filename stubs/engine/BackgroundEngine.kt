// Stand-in for the Flutter engine: it keeps the callbacks it is asked to run and what is sent to Dart, with its reply.
package engine

import android.content.Context
import messaging.Messenger
import support.Injector

class BackgroundEngine(context: Context, args: Array<String>?, registerPlugins: Boolean) {
    val executor: DartExecutor? = DartExecutor()
}

class DartExecutor : Messenger {
    val started = ArrayList<Injector>()
    val sent = ArrayList<Triple<String, ByteArray?, ((ByteArray?) -> Unit)?>>()

    fun execute(callback: Injector) {
        synchronized(started) { started.add(callback) }
    }

    override fun send(channel: String, message: ByteArray?, reply: ((ByteArray?) -> Unit)?) {
        synchronized(sent) { sent.add(Triple(channel, message, reply)) }
    }
}
