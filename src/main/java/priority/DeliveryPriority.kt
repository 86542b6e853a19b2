/*
 * The delivery priority levels, DEFAULT and HIGHEST.
 */
package priority

enum class DeliveryPriority { DEFAULT, HIGHEST }
