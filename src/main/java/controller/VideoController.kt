/*
 * Moves focus to the player view when its row is selected.
 */
package controller

import android.view.View

class VideoController(private val playerView: View) {
    fun onRowSelected() {
        playerView.requestFocus()
    }
}
