/*
 * A value supplier, and a handler that takes such a supplier.
 */
package inject

fun interface ValueProvider {
    fun get(): Any?
}

fun interface ProviderHandler {
    fun handle(provider: ValueProvider)
}
