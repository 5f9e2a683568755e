/*
 * Draws a VideoEntry as a padded, focusable TextView whose background drawable switches with the
 * activated state. Binding goes through the open bind method, which SectionPresenter and
 * SectionGroupPresenter override to show episodes and episode ranges with their own click actions.
 */
package content

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter
import api.VideoEntry
import com.dortevex.tvb.modules.videodetail.VideoDetailActivity

/** A video as a focusable text; a click opens it. Subclasses mark an activated (playing) item in its own colour. */
open class ContentPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup) = ViewHolder(TextView(parent.context).apply {
        isFocusable = true
        setPadding(24, 16, 24, 16)
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_activated), ColorDrawable(0xFF1565C0.toInt()))
            addState(intArrayOf(), ColorDrawable(0xFF424242.toInt()))
        }
    })

    /**
     * The item must not be null, or the !! throws.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) = bind(viewHolder.view as TextView, item!!)

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
    }

    open fun bind(view: TextView, item: Any) {
        val video = item as VideoEntry
        view.text = video.vod_name
        // A click opens the detail screen for this video's id.
        view.setOnClickListener { VideoDetailActivity.Launcher.start(view.context, video.vod_id) }
    }
}
