/*
 * Robolectric tests for the kinds that send to the Dart side or hand work to plugin services. Each
 * send is read back from the executor's record of channel, message and reply hook, decoded with
 * the same Java-serialization codec. Answers are fed back through the recorded hook to check how
 * replies are handled. The tests cover a JavaScript channel message, background service data,
 * starting a download worker's callback once, the worker's channel, intent dispatch and tile
 * requests, plus the failing cases of each.
 */
package app.dispatch

import android.content.Context
import android.content.Intent
import com.google.android.gms.internal.measurement.H1_2
import engine.BackgroundEngine
import id.flutter.flutter_background_service.BackgroundService
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import io.flutter.view.FlutterCallbackInformation
import java.util.concurrent.CountDownLatch
import maps.*
import messaging.DefaultCodec
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import support.ApiChannel
import vn.hunghd.flutterdownloader.DownloadWorker
import webview.*

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val context = RuntimeEnvironment.getApplication()
    // The executor records each send, which the tests destructure as channel, message and reply
    // hook.
    private val executor = BackgroundEngine(context, null, false).executor!!
    private val codec = DefaultCodec()

    // Returns the i-th send as a channel and decoded message pair. When an answer is given, it is
    // first encoded and passed to that send's reply hook, so reply handling runs before the caller
    // asserts.
    private fun sent(i: Int, answer: Any? = null) = executor.sent[i].let { (channel, message, reply) ->
        if (answer != null) reply!!(codec.encode(answer))
        channel to codec.decode(message)
    }

    private fun startedWorker(): DownloadWorker {
        // Stores callback handle 9 in the downloader preferences and registers callback
        // information under that key, so kind 20 finds a callback to start.
        context.getSharedPreferences("vn.hunghd.downloader.pref", Context.MODE_PRIVATE).edit().putLong("callback_dispatcher_handle_key", 9L).commit()
        FlutterCallbackInformation.callbacks[9L] = FlutterCallbackInformation()
        return DownloadWorker(context).also { dispatch(it, 20, context) }
    }

    @After fun resetEngine() {
        // Resets DownloadWorker.P after each test, so that state from one test does not carry into
        // the next.
        DownloadWorker.P = null
    }

    @Test fun kind3PostsTheMessage() {
        val registry = InstanceRegistry()
        val channel = JsChannel(H1_2(executor, registry))
        // The message must carry the id 7 registered here, not the channel object.
        registry.identifiers[channel] = 7L
        dispatch(channel, 3, "hi")
        // The three-item answer is a failure, so DispatchCallback logs it.
        assertEquals("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannelFlutterApi.postMessage" to listOf(7L, "hi"), sent(0, listOf("code", "message", null)))
        // Exactly one error is logged for the single failed reply.
        assertEquals(1, ShadowLog.getLogsForTag("DispatchCallback").size)
    }

    @Test fun kind18KeepsTheData() {
        val service = BackgroundService()
        val data = JSONObject()
        dispatch(service, 18, data)
        assertEquals(listOf(data), service.received)
    }

    @Test fun kind20StartsTheEngineOnce() {
        val worker = startedWorker()
        // A second worker runs kind 20 as well, yet started must hold a single entry.
        dispatch(DownloadWorker(context), 20, context)
        val started = DownloadWorker.P!!.executor!!.started.single()
        // The start uses kind 19, the loader's bundle path, the callback registered under 9 and
        // the app's assets.
        assertEquals(listOf(19, "flutter_assets", FlutterCallbackInformation.callbacks[9L], context.assets), listOf(started.kind, started.bundlePath, started.information, started.assets))
        // The worker's channel is named for the downloader background, and the worker itself is
        // its handler.
        assertEquals("vn.hunghd/downloader_background", worker.w_3!!.name)
        assertSame(worker, worker.w_3!!.handler)
    }

    @Test fun kind21SendsOnTheWorkersChannel() {
        val worker = startedWorker()
        // The list is sent as the arguments without change.
        dispatch(worker, 21, arrayListOf(5L, "task-1", 3, 50))
        // A worker that never ran kind 20 sends nothing, so exactly one send is recorded.
        dispatch(DownloadWorker(context), 21, arrayListOf<Any>())
        val (channel, message) = DownloadWorker.P!!.executor!!.sent.single()
        assertEquals("vn.hunghd/downloader_background", channel)
        // The first element of the encoded pair is an empty string, and the second is the argument
        // list.
        assertEquals(listOf("", listOf(5L, "task-1", 3, 50)), codec.decode(message))
    }

    @Test fun kind27DispatchesTheIntent() {
        val intent = Intent()
        val latch = CountDownLatch(1)
        dispatch(intent, 27, latch)
        // The intent lands in the messaging service's dispatched list.
        assertSame(intent, FlutterFirebaseMessagingBackgroundService.w.dispatched.last())
        // The latch is released once the intent has been handed on.
        assertEquals(0, latch.count)
    }

    @Test fun otherKindsAskForATile() {
        val request = TileRequest(TileProvider(ApiChannel(executor, ".m1"), "o1"), 12)
        // Kind 29 has no case of its own, so it asks for a tile.
        dispatch(request, 29, TilePoint(3, 4))
        // The ApiChannel suffix is appended to the channel name as given, and the level 12 is sent
        // as a Long.
        assertEquals("dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.getTileOverlayTile.m1" to listOf("o1", TilePoint(3, 4), 12L), sent(0, listOf("tile")))
        // The one-item answer sets the tile.
        assertEquals("tile", request.tile)
        // The latch is released after the answer.
        assertEquals(0, request.done.count)
    }

    @Test fun errorPaths() {
        // A channel with no registered identifier makes dispatch throw.
        val unknown = assertThrows(IllegalStateException::class.java) { dispatch(JsChannel(H1_2(executor, InstanceRegistry())), 3, "hi") }
        assertEquals("Could not find identifier for JavaScriptChannel.", unknown.message)
        val worker = DownloadWorker(context)
        // With no callback handle stored, kind 20 logs a fatal message and leaves w_3 unset.
        dispatch(worker, 20, context)
        assertNull(worker.w_3)
        assertEquals("Fatal: failed to find callback", ShadowLog.getLogsForTag("DownloadWorker").single().msg)
        // An empty suffix leaves the base channel name unchanged, and a null point is still sent.
        val request = TileRequest(TileProvider(ApiChannel(executor, ""), "o1"), 12)
        dispatch(request, 29, null)
        // A three-item answer is logged, leaves tile null and still releases the latch.
        sent(0, listOf("code", "message", null))
        assertNull(request.tile)
        assertEquals(0, request.done.count)
    }
}
