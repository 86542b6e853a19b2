// Stand-in for the Flutter engine's registry of Dart callbacks, by handle.
package io.flutter.view

class FlutterCallbackInformation {
    companion object {
        val callbacks = HashMap<Long, FlutterCallbackInformation>()

        /**
         * Unlike Flutter, reads this map, not the engine.
         */
        fun lookupCallbackInformation(handle: Long): FlutterCallbackInformation? = synchronized(callbacks) { callbacks[handle] }
    }
}
