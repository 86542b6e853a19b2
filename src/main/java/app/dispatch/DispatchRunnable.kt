/*
 * Runs one of thirty small jobs, chosen by the integer kind, and casts the untyped target and
 * argument to whatever that branch expects, so a wrong pairing fails with a ClassCastException
 * only when run() executes. Most branches hand work off once: they complete or fail a future, post
 * a message on a platform channel, notify listeners, or change a shared collection under its lock.
 * Three longer branches live in private helpers that read the same target and argument. The
 * runnable keeps no state besides its three constructor values.
 */
package app.dispatch

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.database.SQLException
import android.graphics.Typeface
import android.os.Looper
import android.os.Process
import android.os.RemoteException
import android.os.StrictMode
import android.util.Log

import androidx.work.impl.workers.ConstraintTrackingWorker

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.internal.measurement.H1_2

import calls.ValueCall

import compress.CompressTask

import concurrent.ListenableResult
import concurrent.PendingTask

import config.CompressConfig

import core.AppInstance
import core.DispatchCallback

import delegate.BoundCallback
import delegate.CallbackTarget

import delivery.DeliveryRuntime

import engine.BackgroundEngine

import events.Event
import events.EventHandler

import exif.ExifReader

import formats.FormatRegistry

import futures.Cancellation
import futures.SettableResult

import health.HealthDataService
import health.TokenCallback

import id.flutter.flutter_background_service.BackgroundService

import inject.ProviderHandler
import inject.ValueProvider

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import io.flutter.view.FlutterCallbackInformation

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.util.HashSet
import java.util.Random
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

import listeners.ChangeListener

import loader.AppLoader

import logging.Logger

import maps.MapsCodec
import maps.TilePoint
import maps.TileRequest

import messaging.CallChannel
import messaging.DefaultCodec
import messaging.Messenger

import observers.ObserverHost

import org.json.JSONObject

import priority.DeliveryPriority

import processing.StartToken
import processing.WorkProcessor
import processing.WorkerRunner

import profiles.HandlerFactory
import profiles.ProfileTask

import results.ResultSink

import scheduling.WorkLauncher

import session.Session
import session.SessionState

import shared.DeferredProvider
import shared.LazyValueSet
import shared.SessionManager
import shared.TileReply

import sinks.EventRelay

import state.StateTracker

import support.ApiChannel
import support.Injector
import support.ReplyChannel
import support.TaskHolder
import support.WorkId

import tasks.TaskResult

import threads.PriorityRunner
import threads.TaskFuture

import tracking.TaskRegistry

import transport.ReportSender

import vn.hunghd.flutterdownloader.DownloadWorker

import webview.InstanceRegistry
import webview.JsChannel
import webview.ReplyAdapter

import widget.TypefaceTarget

import work.RetryResult

/**
 * Runnable that performs one of several small tasks, chosen by [kind], on [target] with [argument].
 */
class DispatchRunnable(val target: Any?, val kind: Int, val argument: Any?) : Runnable {

    override fun run() {
        // Only kind picks the branch; any value not matched below, including negatives and
        // anything above 28, is treated as a tile request.
        when (kind) {
            0 -> (target as TypefaceTarget).applyTypeface(argument as Typeface)
            1 -> {
                val taskRegistry = target as TaskRegistry
                val task = argument as PendingTask
                // The removal runs under the collection's own monitor, so it cannot overlap other
                // code that synchronizes on the same collection.
                synchronized(taskRegistry.tasks) { taskRegistry.tasks.remove(task) }
            }
            2 -> {
                val worker = target as ConstraintTrackingWorker
                val innerFuture = argument as ListenableResult
                synchronized(worker.t) {
                    if (worker.u) {
                        worker.v.set(RetryResult())
                    } else {
                        worker.v.setFuture(innerFuture)
                    }
                }
            }
            3 -> {
                val callback = DispatchCallback(23)
                val channel = target as JsChannel
                val api = channel.api as H1_2
                // If the registry has no identifier for this channel, the branch throws
                // IllegalStateException before anything is sent.
                val identifier = (api.q as InstanceRegistry).getIdentifier(channel) ?: throw IllegalStateException("Could not find identifier for JavaScriptChannel.")
                val codec = DefaultCodec()
                val messenger = api.p as Messenger
                val replyChannel = ReplyChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannelFlutterApi.postMessage", codec, null)
                // The message payload is a two-element list: the channel's identifier, then the
                // string argument, which may be null.
                replyChannel.send(arrayListOf<Any?>(identifier, argument as String?), ReplyAdapter(11, callback))
            }
            4 -> {
                val callback = argument as TokenCallback
                val service = target as HealthDataService
                try {
                    // A missing token is sent as an empty string rather than null, so the callback
                    // receives a non-null value.
                    val token = service.context
                        .getSharedPreferences("PermissionTokenManager.healthdata", Context.MODE_PRIVATE)
                        .getString("token", null) ?: ""
                    callback.onToken(token)
                } catch (e: RemoteException) {
                    val message = e.message
                    Log.e("c", "HealthDataSdkService#getPermissionToken failed: $message")
                }
            }
            5 -> {
                val provider = target as DeferredProvider
                val value = argument as ValueProvider
                val handler: ProviderHandler?
                if (provider.delegate !== DeferredProvider.EMPTY) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                // The pending handler is read and cleared, and the delegate is swapped, inside one
                // lock, so later readers never see the new delegate while a handler is still
                // stored.
                synchronized(provider) {
                    handler = provider.handler
                    provider.handler = null
                    provider.delegate = value
                }
                // The captured handler runs outside the lock, after the swap.
                handler!!.handle(value)
            }
            6 -> {
                val lazySet = target as LazyValueSet
                val provider = argument as ValueProvider
                synchronized(lazySet) {
                    val values = lazySet.values
                    // A null values list means the set is not built yet, so the provider is queued
                    // in pending instead of resolved; once values exists, get() is called at once
                    // and its result added.
                    if (values == null) {
                        lazySet.pending.add(provider)
                    } else {
                        values.add(provider.get())
                    }
                }
            }
            // The handler is taken from the entry's key; the entry's value is not used.
            7 -> ((target as Map.Entry<*, *>).key as EventHandler).handle(argument as Event)
            8 -> {
                val runner = target as PriorityRunner
                // The priority and StrictMode policy are applied to the current thread before the
                // wrapped runnable runs; a null policy leaves the thread's existing policy in
                // place.
                Process.setThreadPriority(runner.priority)
                val policy: StrictMode.ThreadPolicy? = runner.threadPolicy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                (argument as Runnable).run()
            }
            9 -> {
                val callable = target as Callable<*>
                val future = (argument as TaskHolder).future as TaskFuture<Any?>
                try {
                    // Any Exception from call() fails the future instead of escaping run(); Errors
                    // are not caught.
                    future.complete(callable.call())
                } catch (e: Exception) {
                    future.fail(e)
                }
            }
            10 -> (target as EventRelay).sink.accept(argument)
            11 -> {
                val handler = HandlerFactory.create(Looper.getMainLooper())
                // nextInt is 0..999, so the delay below is 5000..5999 ms.
                val nextInt = Random().nextInt(1000)
                val context = argument as Context
                handler.postDelayed(ProfileTask(context, 0), (nextInt + 5000).toLong())
            }
            12 -> {
                val task = target as CompressTask
                val context = argument as Context
                // The arguments arrive as a positional list of nine values, so these indices must
                // match the caller's order; a short list or a wrong type throws before any
                // compression.
                val list = task.call.arguments as List<*>
                val bytes = list[0] as ByteArray
                val width = list[1] as Int
                val height = list[2] as Int
                val quality = list[3] as Int
                val rotation = list[4] as Int
                val autoRotate = list[5] as Boolean
                val formatType = list[6] as Int
                val keepExif = list[7] as Boolean
                val sampleSize = list[8] as Int
                // EXIF rotation is read only when autoRotate is true, and any failure while
                // reading it falls back to 0 degrees.
                val exifRotation = try {
                    if (autoRotate) {
                        ExifReader(ByteArrayInputStream(bytes)).rotationDegrees()
                    } else 0
                } catch (e: Exception) {
                    0
                }
                // A quarter turn swaps the target width and height
                var targetHeight = height
                // For example, width 800, height 600 and EXIF 90 give targetWidth 600 and
                // targetHeight 800; EXIF 0 or 180 keeps 800 by 600.
                val targetWidth = if (exifRotation == 90 || exifRotation == 270) {
                    targetHeight = width
                    height
                } else width
                // Once the arguments are parsed, each path replies once: null for an unknown
                // formatType, bytes on success, null when compression throws.
                val handler = FormatRegistry.handlers[formatType]
                if (handler == null) {
                    Logger.log("No support format.")
                    task.reply(null)
                } else {
                    // The requested rotation and the EXIF rotation are added without wrapping, so
                    // 270 plus 90 passes 360 to the handler.
                    val totalRotation = rotation + exifRotation
                    val stream = ByteArrayOutputStream()
                    try {
                        handler.compress(context, bytes, stream, targetWidth, targetHeight, quality, totalRotation, keepExif, sampleSize)
                        task.reply(stream.toByteArray())
                    } catch (e: Exception) {
                        if (CompressConfig.showLog) {
                            e.printStackTrace()
                        }
                        task.reply(null)
                    } finally {
                        stream.close()
                    }
                }
            }
            // A null sink makes this a no-op.
            13 -> (target as ResultSink<Any?>?)?.deliver(argument as Serializable?)
            14 -> {
                val sender = target as ReportSender
                // The latch is counted down after the try, so a waiting thread is released even
                // when the upload throws SQLException, which is swallowed.
                try {
                    // The upload runs with the context's priority raised to HIGHEST.
                    val deliveryContext = sender.contextHolder.context.withPriority(DeliveryPriority.HIGHEST)
                    DeliveryRuntime.getInstance().uploader.upload(deliveryContext, 1)
                } catch (e: SQLException) {}
                (argument as CountDownLatch).countDown()
            }
            15 -> {
                val session = target as Session
                val state = argument as SessionState
                // Order matters: prepare runs before the state is assigned, and onStateApplied
                // runs only after, so it sees the new state.
                state.prepare.run()
                session.state = state
                session.onStateApplied.run()
            }
            16 -> moveToActive()
            17 -> {
                val host = target as ObserverHost
                val callbackTarget = argument as CallbackTarget
                // The callback binds the target to this host before it joins the registry.
                val callback = BoundCallback(callbackTarget, host)
                host.registry.add(callback)
            }
            18 -> BackgroundService.a(target as BackgroundService, argument as JSONObject?)
            19 -> {
                val result = argument as TaskResult<Any?>
                val call = target as ValueCall
                try {
                    // The computed value completes the result; any Exception from compute() fails
                    // it instead.
                    result.succeed(call.compute())
                } catch (e: Exception) {
                    result.fail(e)
                }
            }
            20 -> startBackgroundIsolate()
            21 -> {
                val worker = target as DownloadWorker
                // The channel is assigned by startBackgroundIsolate; until then the null-checked
                // call skips the invoke and the arguments are dropped.
                val args = argument as ArrayList<*>?
                worker.w_3?.invoke("", args, null)
            }
            22 -> notifyListeners()
            23 -> {
                val runner = target as WorkerRunner
                val future = argument as SettableResult
                // The settable future is cancelled only when the runner's future already holds a
                // Cancellation; otherwise it is left unchanged.
                if (runner.future.value is Cancellation) {
                    future.cancel(true)
                }
            }
            24 -> {
                val launcher = target as WorkLauncher
                val token = argument as StartToken
                (launcher.processor as H1_2).v(token, 3)
            }
            25 -> {
                val appName = target as String
                val result = argument as TaskResult<Void?>
                try {
                    val app = AppInstance.getInstance(appName)
                    // An IllegalStateException from delete() is ignored, so the result still
                    // succeeds; any exception from getInstance fails the result.
                    try { app.delete() } catch (e: IllegalStateException) {}
                    result.succeed(null)
                } catch (e: Exception) {
                    result.fail(e)
                }
            }
            // Passing false reports the job as finished without asking for a reschedule.
            26 -> (target as JobInfoSchedulerService).jobFinished(argument as JobParameters?, false)
            27 -> FlutterFirebaseMessagingBackgroundService.w.dispatchIntent(target as Intent?, argument as CountDownLatch?)
            28 -> {
                val listeners = target as List<ChangeListener>
                val tracker = argument as StateTracker
                // Listeners are called in list order, each with the tracker's current state.
                for (listener in listeners) listener.onChanged(tracker.currentState)
            }
            else -> {
                val request = target as TileRequest
                val providerRef = request.provider
                val api = providerRef.api as ApiChannel
                val level = request.level.toLong()
                // The channel name is the fixed prefix plus the API's suffix, so each suffix gets
                // its own channel.
                val channelName = "dev.flutter.pigeon.google_maps_flutter_android.MapsCallbackApi.getTileOverlayTile" + api.suffix
                val codec = MapsCodec.INSTANCE
                val messenger = api.messenger as Messenger
                val replyChannel = ReplyChannel(messenger, channelName, codec, null)
                // The payload is the overlay id, the tile point (which may be null), then the
                // request level widened to Long.
                replyChannel.send(arrayListOf(providerRef.overlayId, argument as TilePoint?, level), TileReply(request, 15, channelName))
            }
        }
    }

    /**
     * The static engine slot is checked and filled under one lock, so only the first caller that
     * finds it empty builds a BackgroundEngine; every call, including later ones, then wires a new
     * channel to this worker.
     */
    private fun startBackgroundIsolate() {
        val worker = target as DownloadWorker
        val context = argument as Context
        synchronized(DownloadWorker.N) {
            if (DownloadWorker.P == null) {
                val sharedPreferences = context.getSharedPreferences("vn.hunghd.downloader.pref", Context.MODE_PRIVATE)
                // A missing handle reads as 0L.
                val handle = sharedPreferences.getLong("callback_dispatcher_handle_key", 0L)
                DownloadWorker.P = BackgroundEngine(worker.o, null, false)
                val information = FlutterCallbackInformation.lookupCallbackInformation(handle)
                // When the lookup fails, the error is reported and the method returns without
                // wiring a channel, but the engine already stored stays in place, so a later call
                // skips construction and goes straight to wiring.
                if (information == null) {
                    worker.u("Fatal: failed to find callback")
                    return
                }
                val bundlePath = (Injector.instance().loader as AppLoader).appInfo.bundlePath
                DownloadWorker.P?.executor?.execute(Injector(worker.o.assets, bundlePath, information, 19))
            }
        }
        // Outside the lock the engine is read back with !!; each call creates a new CallChannel on
        // its executor, stores it on the worker and makes the worker its handler.
        val engine = DownloadWorker.P!!
        val executor = engine.executor
        val channel = CallChannel(executor, "vn.hunghd/downloader_background")
        worker.w_3 = channel
        channel.setHandler(worker)
    }

    private fun moveToActive() {
        val manager = target as SessionManager
        val session = argument as Session
        synchronized(manager) {
            // The active set is copied before this session is added, so the loop below updates
            // only sessions that were already active, and the moved session is updated once.
            val previouslyActive: Set<Session> = HashSet<Session>(manager.active)
            manager.pending.remove(session)
            manager.active.add(session)
            val state = session.state
            val handle = state?.handle
            // The key is removed from byKey only when the session has a state whose handle is
            // missing or inactive; with no state the key is null and nothing is removed.
            if (state == null || handle == null || !handle.value.isActive()) {
                val key = session.state?.key()
                if (key != null) {
                    manager.byKey.remove(key)
                }
            }
            manager.update(session)
            for (other in previouslyActive) {
                manager.update(other)
            }
        }
    }

    private fun notifyListeners() {
        val processor = target as WorkProcessor
        val id = argument as WorkId
        // Each listener is called with the id and false while the processor's lock is held, so
        // listeners run one after another under that lock.
        synchronized(processor.lock) {
            for (listener in processor.listeners) {
                listener.onExecuted(id, false)
            }
        }
    }
}
