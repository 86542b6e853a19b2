/*
 * Holds the current state in a volatile field, so that other threads see writes to it.
 */
package state

class StateTracker(@Volatile var currentState: Any?)
