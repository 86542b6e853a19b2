/*
 * A single-method call that computes and returns a value, which may be null.
 */
package calls

fun interface ValueCall {
    fun compute(): Any?
}
