/*
 * Defines the dispatch helper that the other test classes share, and tests the work-related kinds.
 * These cover task removal, a worker that retries or follows a result, callables and value calls
 * that settle futures, notice to execution listeners, stopping work, and the rule that a
 * SettableResult ends only once.
 */
package app.dispatch

import androidx.work.impl.workers.ConstraintTrackingWorker
import calls.ValueCall
import com.google.android.gms.internal.measurement.H1_2
import concurrent.PendingTask
import futures.*
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import org.junit.Assert.*
import org.junit.Test
import processing.*
import scheduling.WorkLauncher
import support.*
import tasks.TaskResult
import threads.TaskFuture
import tracking.TaskRegistry
import work.RetryResult

/**
 * Builds the runnable and runs it on the calling thread, so every effect is visible when dispatch
 * returns.
 */
fun dispatch(target: Any?, kind: Int, argument: Any?) = DispatchRunnable(target, kind, argument).run()

class WorkTest {
    @Test fun kind1RemovesTheTask() {
        val a = PendingTask()
        val b = PendingTask()
        val registry = TaskRegistry().apply { tasks += listOf(a, b) }
        // Removal is by identity, so only a leaves the set.
        dispatch(registry, 1, a)
        assertEquals(setOf(b), registry.tasks)
    }

    @Test fun kind2RetriesOrFollowsTheResult() {
        // With u set to true, the test expects v to end as a RetryResult.
        val retrying = ConstraintTrackingWorker().apply { u = true }
        dispatch(retrying, 2, SettableResult())
        assertTrue(retrying.v.value is RetryResult)
        val worker = ConstraintTrackingWorker()
        val inner = SettableResult()
        // Without u, v follows inner and stays open until inner is set.
        dispatch(worker, 2, inner)
        assertFalse(worker.v.isDone)
        inner.set("x")
        assertEquals("x", worker.v.value)
    }

    @Test fun kind9CompletesOrFailsTheFuture() {
        val future = TaskFuture<Int>()
        // The callable's value completes the future in the holder.
        dispatch(Callable { 42 }, 9, TaskHolder(future))
        assertEquals(42, future.get())
        val failed = TaskFuture<Int>()
        val error = Exception("no")
        // A thrown exception fails the future, and get wraps it as the cause of an
        // ExecutionException.
        dispatch(Callable<Int> { throw error }, 9, TaskHolder(failed))
        assertSame(error, assertThrows(ExecutionException::class.java) { failed.get() }.cause)
    }

    @Test fun kind19SucceedsOrFails() {
        val result = TaskResult<Any?>()
        dispatch(ValueCall { "v" }, 19, result)
        assertEquals("v", result.get())
        val failed = TaskResult<Any?>()
        // A throwing ValueCall fails the result instead of escaping from dispatch.
        dispatch(ValueCall { throw IllegalStateException() }, 19, failed)
        assertTrue(failed.isCompletedExceptionally)
    }

    @Test fun kind22TellsEachListener() {
        val told = ArrayList<Pair<WorkId, Boolean>>()
        val processor = WorkProcessor()
        repeat(2) { processor.listeners += ExecutionListener { id, reschedule -> told += id to reschedule } }
        // Every listener is given the id with needsReschedule false.
        dispatch(processor, 22, WorkId("w"))
        assertEquals(List(2) { WorkId("w") to false }, told)
    }

    @Test fun kind24StopsTheWorkAndKind23FollowsIt() {
        val token = StartToken(WorkId("w"))
        val runner = WorkerRunner()
        // The runner is registered under the token.
        val processor = H1_2(null, null).apply { runners[token] = runner }
        val inner = SettableResult()
        // Before the stop, kind 23 leaves inner open.
        dispatch(runner, 23, inner)
        assertFalse(inner.isDone)
        // Kind 24 removes the token's runner.
        dispatch(WorkLauncher(processor), 24, token)
        assertTrue(processor.runners.isEmpty())
        // After the stop, kind 23 completes inner with a Cancellation.
        dispatch(runner, 23, inner)
        assertTrue(inner.value is Cancellation)
    }

    @Test fun aSettableResultEndsOnce() {
        // A cancel that comes first wins over a later set.
        assertTrue(SettableResult().apply { cancel(false); set(1) }.value is Cancellation)
        val done = SettableResult().apply { set(1); cancel(false) }
        assertEquals(1, done.value)
        // Following another result after completion changes nothing.
        done.setFuture(SettableResult().apply { set(2) })
        assertEquals(1, done.value)
        var ran = false
        // A listener added after completion runs at once.
        done.addListener { ran = true }
        assertTrue(ran)
    }
}
