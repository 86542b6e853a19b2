/*
 * Pairs a method call with the callback that receives the compressed bytes, or null.
 */
package compress

import messaging.MethodCall

class CompressTask(val call: MethodCall, val result: (Any?) -> Unit) {
    fun reply(bytes: ByteArray?) = result(bytes)
}
