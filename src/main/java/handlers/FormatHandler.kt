/*
 * Decodes image bytes, shrinks and rotates the bitmap, encodes it again in one format and writes
 * the bytes to a stream. For JPEG output it can also carry over the source's EXIF segment.
 */
package handlers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/** Compresses an image into [format]: decoded with a sample size, scaled down to the target, turned. */
class FormatHandler(val format: Bitmap.CompressFormat) {
    fun compress(context: Context, bytes: ByteArray, stream: OutputStream, minWidth: Int, minHeight: Int, quality: Int, rotation: Int, keepExif: Boolean, sampleSize: Int) {
        val options = BitmapFactory.Options()
        // With sample size 2 the decoder keeps every second pixel on each side, so an 800x600
        // source decodes at 400x300.
        options.inSampleSize = sampleSize
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // The ratio is kept, and the image is never scaled up.
        val scale = Math.max(1f, Math.min(source.width.toFloat() / minWidth, source.height.toFloat() / minHeight))
        val scaled = Bitmap.createScaledBitmap(source, (source.width / scale).toInt(), (source.height / scale).toInt(), true)
        val matrix = Matrix()
        matrix.setRotate(rotation.toFloat())
        // The rotation turns about the origin, and createBitmap fits the result into new bounds,
        // so a 90-degree turn makes 400x300 into 300x400.
        val turned = Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height, matrix, true)
        val output = ByteArrayOutputStream()
        turned.compress(format, quality, output)
        val data = output.toByteArray()
        // EXIF is copied into the output only when the output format is JPEG.
        stream.write(if (keepExif && format == Bitmap.CompressFormat.JPEG) withExif(bytes, data) else data)
    }

    /** [output] with the APP1 (EXIF) segment of [source] put in after its SOI; unchanged when the source has none. */
    private fun withExif(source: ByteArray, output: ByteArray): ByteArray {
        // The scan starts after the two-byte SOI marker. Each segment is FF, a marker byte and a
        // two-byte big-endian length that counts the length bytes themselves.
        var i = 2
        // The scan stops at SOS (DA), where image data begins, or when a segment header would run
        // past the end of the source.
        while (i + 4 <= source.size && source[i] == 0xFF.toByte() && source[i + 1] != 0xDA.toByte()) {
            // For example, length bytes 00 10 at i = 2 give end = 2 + 2 + 16 = 20.
            val end = i + 2 + ((source[i + 2].toInt() and 0xFF) shl 8) + (source[i + 3].toInt() and 0xFF)
            if (source[i + 1] == 0xE1.toByte()) {
                // The APP1 segment goes right after the output's SOI, ahead of the segments the
                // encoder wrote.
                return output.copyOfRange(0, 2) + source.copyOfRange(i, end) + output.copyOfRange(2, output.size)
            }
            i = end
        }
        return output
    }
}
