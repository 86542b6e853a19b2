/*
 * A lookup by format number gives a handler for 0, 1 and 3, and null for any other number.
 */
package formats

import android.graphics.Bitmap.CompressFormat
import handlers.FormatHandler

/** The handler of each format number; 2 (HEIC) has none. */
object FormatRegistry {
    val handlers: Map<Int, FormatHandler> = mapOf(0 to FormatHandler(CompressFormat.JPEG), 1 to FormatHandler(CompressFormat.PNG), 3 to FormatHandler(CompressFormat.WEBP))
}
