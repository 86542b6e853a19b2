/*
 * Binds a callback target to the observer host that holds it.
 */
package delegate

import observers.ObserverHost

interface CallbackTarget

class BoundCallback(val target: CallbackTarget, val host: ObserverHost)
