/*
 * Holds the bound callbacks registered on this host, in the order they were added.
 */
package observers

import delegate.BoundCallback

class ObserverHost {
    val registry = ArrayList<BoundCallback>()
}
