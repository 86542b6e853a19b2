/*
 * A handler that receives one Event for each call.
 */
package events

fun interface EventHandler {
    fun handle(event: Event)
}

class Event
