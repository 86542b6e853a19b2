/*
 * A generic callback that receives a single result.
 */
package results

fun interface ResultSink<T> {
    fun deliver(result: T)
}
