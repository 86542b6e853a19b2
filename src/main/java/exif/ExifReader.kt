/*
 * Reads the EXIF orientation tag from an image stream and turns it into a clockwise rotation in
 * degrees.
 */
package exif

import android.media.ExifInterface
import java.io.InputStream

class ExifReader(input: InputStream) {
    private val exif = ExifInterface(input)

    /**
     * A missing tag defaults to 0, and flipped or transposed orientations also give 0.
     */
    fun rotationDegrees(): Int = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}
