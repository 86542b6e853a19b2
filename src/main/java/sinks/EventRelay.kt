/*
 * Wraps the consumer that events are relayed to.
 */
package sinks

import java.util.function.Consumer

class EventRelay(val sink: Consumer<Any?>)
