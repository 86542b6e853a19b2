/*
 * Applies a typeface to a text view.
 */
package widget

import android.graphics.Typeface
import android.widget.TextView

class TypefaceTarget(val view: TextView) {
    fun applyTypeface(typeface: Typeface) {
        view.typeface = typeface
    }
}
