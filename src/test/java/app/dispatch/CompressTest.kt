/*
 * Robolectric tests for kind 12, which runs a compressWithList call held by a CompressTask and
 * replies with the output bytes or null. The reply is decoded to check its size, rotation and
 * EXIF, and to confirm that unsupported input gives null.
 */
package app.dispatch

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import compress.CompressTask
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import messaging.MethodCall
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CompressTest {
    /**
     * An 800x600 JPEG used as the default source image.
     */
    private val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    private fun compress(bytes: ByteArray, width: Int, height: Int, rotation: Int = 0, autoRotate: Boolean = false, format: Int = 0, keepExif: Boolean = false, sampleSize: Int = 1): ByteArray? {
        // Starts as a non-null String, so the cast throws if no reply ever arrives instead of
        // passing as null.
        var reply: Any? = "none"
        // The arguments in order are bytes, width, height, quality 80, rotation, auto-rotate,
        // format, keep-EXIF and sample size.
        val call = MethodCall("compressWithList", listOf(bytes, width, height, 80, rotation, autoRotate, format, keepExif, sampleSize))
        dispatch(CompressTask(call) { reply = it }, 12, RuntimeEnvironment.getApplication())
        return reply as ByteArray?
    }

    private fun size(bytes: ByteArray?) = BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size).let { "${it.width}x${it.height}" }

    @Test fun kind12CompressesTheImage() {
        val out = compress(jpeg, 400, 300)!!
        // The output starts with the JPEG SOI marker.
        assertEquals(listOf(0xFF, 0xD8), out.take(2).map { it.toInt() and 0xFF })
        // 800x600 into 400x300 scales by exactly 2.
        assertEquals("400x300", size(out))
        // A 90-degree rotation swaps the sides.
        assertEquals("300x400", size(compress(jpeg, 400, 300, rotation = 90)))
        // Sample size 2 decodes at 400x300, then the scale is min(4, 3) = 3, giving 133x100.
        assertEquals("133x100", size(compress(jpeg, 100, 100, sampleSize = 2)))
    }

    @Test fun kind12Rules() {
        val file = File.createTempFile("source", ".jpg").apply { writeBytes(jpeg) }
        // Orientation 6 is the value ExifInterface reads as a 90-degree rotation; the Make tag
        // marks the EXIF segment to find later.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); setAttribute(ExifInterface.TAG_MAKE, "Maker"); saveAttributes() }
        val tagged = file.readBytes()
        // Auto-rotate reads 90 from the tag and turns 800x600 into 600x800, with a scale of 1
        // since the target matches the source.
        assertEquals("600x800", size(compress(tagged, 800, 600, autoRotate = true)))
        val kept = compress(tagged, 400, 300, keepExif = true)!!
        // The Make tag can only be read back if withExif copied the source's APP1 segment into the
        // output.
        assertEquals("Maker", ExifInterface(ByteArrayInputStream(kept)).getAttribute(ExifInterface.TAG_MAKE))
        // Format 2 has no handler, so the reply is null.
        assertNull(compress(jpeg, 400, 300, format = 2))
        // A zero target cannot be scaled, so the reply is null rather than an exception.
        assertNull(compress(jpeg, 0, 0))
    }
}
