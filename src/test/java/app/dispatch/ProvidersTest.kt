/*
 * Plain JUnit tests for the kinds that hand values between providers, lazy sets, handlers,
 * sessions and listeners. Each test checks the target's fields or the values the callbacks
 * collected after dispatch.
 */
package app.dispatch

import delegate.CallbackTarget
import events.*
import inject.ValueProvider
import listeners.ChangeListener
import observers.ObserverHost
import org.junit.Assert.*
import org.junit.Test
import results.ResultSink
import session.*
import shared.*
import sinks.EventRelay
import state.StateTracker

class ProvidersTest {
    /**
     * Builds a session whose state has the given key and, unless active is null, a lazy connection
     * with that active flag.
     */
    private fun session(key: Any?, active: Boolean?) = Session {}.apply { state = SessionState(key, {}, active?.let { lazy { Connection(it) } }) }

    @Test fun kind5ProvidesOnce() {
        val handled = ArrayList<ValueProvider>()
        // The handler records every provider it is given.
        val provider = DeferredProvider { handled += it }
        val value = ValueProvider { 1 }
        dispatch(provider, 5, value)
        // After kind 5 the delegate is the given value.
        assertSame(value, provider.delegate)
        // The handler is cleared.
        assertNull(provider.handler)
        // The handler was called exactly once.
        assertEquals(listOf(value), handled)
        // A second kind 5 on the same provider throws.
        val twice = assertThrows(IllegalStateException::class.java) { dispatch(provider, 5, value) }
        assertEquals("provide() can be called only once.", twice.message)
    }

    @Test fun kind6WaitsOrAdds() {
        val set = LazyValueSet()
        val provider = ValueProvider { 1 }
        // While values is null, the provider waits in pending.
        dispatch(set, 6, provider)
        assertEquals(setOf(provider), set.pending)
        set.values = HashSet()
        // Once values exists, the provider's value 1 is added instead.
        dispatch(set, 6, provider)
        assertEquals(setOf<Any?>(1), set.values)
    }

    @Test fun kinds7And10And13HandOnTheValue() {
        val got = ArrayList<Any?>()
        val event = Event()
        // Kind 7 takes a map entry and hands the event to the entry's key.
        dispatch(mapOf(EventHandler { got += it } to 0).entries.first(), 7, event)
        // Kind 10 relays a null argument to the sink.
        dispatch(EventRelay { got += it }, 10, null)
        dispatch(ResultSink<Any?> { got += it }, 13, "v")
        // A null target for kind 13 delivers nothing, so "w" never appears.
        dispatch(null, 13, "w")
        assertEquals(listOf(event, null, "v"), got)
    }

    @Test fun kind15AppliesTheStateInOrder() {
        val steps = ArrayList<Any?>()
        lateinit var session: Session
        // Records the session's current key each time onStateApplied runs.
        session = Session { steps += session.state!!.key() }
        session.state = SessionState("old", {}, null)
        // The expected keys show that one step ran while the old state was set and one ran after
        // the new state replaced it.
        dispatch(session, 15, SessionState("new", { steps += session.state!!.key() }, null))
        assertEquals(listOf("old", "new"), steps)
    }

    @Test fun kind16MovesTheSessionToActive() {
        val manager = SessionManager()
        val before = session("a", true)
        val moved = session("b", true)
        manager.active += before
        manager.pending += moved
        // The moved session leaves pending for active, and byKey gains its key next to the
        // existing one.
        dispatch(manager, 16, moved)
        assertEquals(setOf(before, moved), manager.active)
        assertTrue(manager.pending.isEmpty())
        assertEquals(mapOf("a" to before, "b" to moved), manager.byKey)
    }

    @Test fun kind16DropsSessionsWithoutAnActiveConnection() {
        val manager = SessionManager()
        // Neither an inactive connection nor a missing handle keeps the session in byKey.
        for (session in listOf(session("inactive", false), session("no handle", null))) {
            manager.byKey[session.state!!.key()] = session
            dispatch(manager, 16, session)
        }
        assertTrue(manager.byKey.isEmpty())
        val kept = session(null, true)
        manager.byKey[null] = kept
        // A session with no state leaves the entry under the null key untouched.
        dispatch(manager, 16, Session {})
        assertSame(kept, manager.byKey[null])
    }

    @Test fun kind17RegistersABoundCallback() {
        val host = ObserverHost()
        val target = object : CallbackTarget {}
        dispatch(host, 17, target)
        // Kind 17 adds one bound callback that pairs the target with the host.
        assertEquals(listOf(target, host), host.registry.single().let { listOf(it.target, it.host) })
    }

    @Test fun kind28TellsEachListenerTheState() {
        val told = ArrayList<Any?>()
        // Each listener is told the tracker's current state once.
        dispatch(List(2) { ChangeListener { told += it } }, 28, StateTracker("s"))
        assertEquals(listOf("s", "s"), told)
    }
}
