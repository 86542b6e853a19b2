/*
 * Robolectric tests that run each kind through dispatch with a target and an argument, then check
 * the platform effect. They cover setting a typeface, passing a token over a binder, the thread
 * priority and StrictMode policy, a delayed preference write, an upload at raised priority,
 * deleting an app and finishing a job.
 */
package app.dispatch

import android.content.Context
import android.graphics.Typeface
import android.os.*
import android.widget.TextView
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import core.AppInstance
import delivery.*
import health.*
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import priority.DeliveryPriority
import tasks.TaskResult
import threads.PriorityRunner
import transport.*
import widget.TypefaceTarget

@RunWith(RobolectricTestRunner::class)
class AndroidJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Captures the string the proxy writes by overriding onTransact on a local Binder; the result
     * stays null if no transaction is made.
     */
    private fun token(): String? {
        var token: String? = null
        val binder = object : Binder() {
            // Returning true marks the transaction as handled.
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = true.also { token = data.readString() }
        }
        // Kind 4 takes the service as target and the proxy as argument, so the token has to come
        // back through the binder.
        dispatch(HealthDataService(context), 4, TokenCallbackProxy(binder))
        return token
    }

    @Test fun kind0SetsTheTypeface() {
        val view = TextView(context)
        dispatch(TypefaceTarget(view), 0, Typeface.MONOSPACE)
        assertSame(Typeface.MONOSPACE, view.typeface)
    }

    @Test fun kind4HandsOnTheToken() {
        // commit writes synchronously, so the stored token is in place before kind 4 runs.
        context.getSharedPreferences("PermissionTokenManager.healthdata", Context.MODE_PRIVATE).edit().putString("token", "T-42").commit()
        assertEquals("T-42", token())
    }

    @Test fun kind8RunsWithThePriorityAndPolicy() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().build()
        var seen = ""
        val runnable = Runnable { seen = "${Process.getThreadPriority(Process.myTid())} ${StrictMode.getThreadPolicy()}" }
        // Runs on a new thread so the priority and policy changes never touch the test thread;
        // join waits for the run to end before the assertion reads seen.
        Thread(DispatchRunnable(PriorityRunner(10, policy), 8, runnable)).apply { start(); join() }
        // Both the priority of 10 and the given policy must be in force while the wrapped runnable
        // runs.
        assertEquals("10 $policy", seen)
    }

    @Test fun kind11WritesTheProfileFiveSecondsLater() {
        // The target is null and the context is the argument.
        dispatch(null, 11, context)
        val profiles = context.getSharedPreferences("profiles", Context.MODE_PRIVATE)
        val looper = shadowOf(Looper.getMainLooper())
        // 4999 ms stays just short of the five-second delay, and the next 1001 ms crosses it, so
        // the write is pinned to the five-second mark.
        looper.idleFor(Duration.ofMillis(4999))
        assertFalse(profiles.contains("written"))
        looper.idleFor(Duration.ofMillis(1001))
        assertTrue(profiles.contains("written"))
    }

    @Test fun kind14UploadsAtHighest() {
        val latch = CountDownLatch(1)
        dispatch(ReportSender(Transport(DeliveryContext("crash", DeliveryPriority.DEFAULT))), 14, latch)
        // The last upload keeps the crash backend but carries HIGHEST instead of DEFAULT, paired
        // with 1.
        assertEquals(DeliveryContext("crash", DeliveryPriority.HIGHEST) to 1, DeliveryRuntime.getInstance().uploader.uploads.last())
        // The latch must be released once the upload is recorded.
        assertEquals(0, latch.count)
    }

    @Test fun kind25DeletesTheApp() {
        // The constructor registers the app under "a".
        AppInstance("a")
        val result = TaskResult<Void?>()
        dispatch("a", 25, result)
        // A successful Void result gives null from get; a failed result would throw here instead.
        assertNull(result.get())
        // After kind 25 the name no longer resolves.
        assertThrows(IllegalStateException::class.java) { AppInstance.getInstance("a") }
    }

    @Test fun kind26FinishesTheJob() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        dispatch(service, 26, null)
        // The job must end as finished, with no reschedule requested.
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }

    @Test fun errorPaths() {
        // With no stored token, the proxy is sent an empty string rather than null.
        assertEquals("", token())
        val result = TaskResult<Void?>()
        // Deleting an app that does not exist fails the result instead of throwing from dispatch.
        dispatch("none", 25, result)
        assertTrue(result.isCompletedExceptionally)
        val app = AppInstance("b").apply { delete() }
        // A second delete of the same instance fails the check inside delete.
        assertThrows(IllegalStateException::class.java) { app.delete() }
    }
}
