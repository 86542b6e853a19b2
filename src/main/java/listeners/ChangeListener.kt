/*
 * A callback that is told of a new state value, which may be null.
 */
package listeners

fun interface ChangeListener {
    fun onChanged(state: Any?)
}
