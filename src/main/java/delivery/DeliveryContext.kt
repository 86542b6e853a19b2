/*
 * An immutable pair of backend and priority; withPriority returns a changed copy.
 */
package delivery

import priority.DeliveryPriority

data class DeliveryContext(val backend: String, val priority: DeliveryPriority) {
    fun withPriority(priority: DeliveryPriority) = copy(priority = priority)
}
