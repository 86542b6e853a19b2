/*
 * A tile request carries its provider and zoom level. The answer lands in tile, and the one-count
 * latch releases any waiters. TilePoint is Serializable so that the Java-serialization codec can
 * encode it.
 */
package maps

import java.io.Serializable
import java.util.concurrent.CountDownLatch
import messaging.DefaultCodec

class TileRequest(val provider: TileProvider, val level: Int) {
    @Volatile var tile: Any? = null
    val done = CountDownLatch(1)
}

class TileProvider(val api: Any?, val overlayId: String)

data class TilePoint(val x: Int, val y: Int) : Serializable

class MapsCodec : DefaultCodec() {
    companion object {
        val INSTANCE = MapsCodec()
    }
}
