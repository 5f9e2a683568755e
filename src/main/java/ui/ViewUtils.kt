/*
 * Gives a TextView the 24sp text size used for the top bar.
 */
package ui

import android.widget.TextView

object ViewUtils {
    fun applyTopBar(view: TextView) {
        view.textSize = 24f
    }
}
