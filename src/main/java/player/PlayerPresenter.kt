/*
 * Leanback presenter for the top row of the detail screen: it shows the title and description and
 * owns the VideoView together with its controls and menu overlays. Binding wires these views and
 * registers a VideoController and this presenter with the activity; only then can the playback and
 * overlay methods run, since the lateinit views are set there. Showing either overlay schedules
 * both to hide five seconds later.
 */
package player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.leanback.widget.Presenter
import com.dortevex.tvb.R
import com.dortevex.tvb.model.videodetailnormal.VideoDetailOverviewModel
import com.dortevex.tvb.modules.videodetail.VideoDetailActivity
import controller.VideoController

class PlayerPresenter(private val activity: VideoDetailActivity) : Presenter() {
    private lateinit var videoView: VideoView
    private lateinit var controls: View
    private lateinit var menu: View
    private var prepared = false
    /**
     * Hides both overlays together, whichever one was shown.
     */
    private val hide = Runnable {
        controls.visibility = View.GONE
        menu.visibility = View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.video_detail_overview, parent, false))

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val view = viewHolder.view
        val info = (item as VideoDetailOverviewModel).vm.model.detail().vod_info
        view.findViewById<TextView>(R.id.overview_title).text = info.vod_name
        view.findViewById<TextView>(R.id.overview_content).text = info.vod_content
        controls = view.findViewById(R.id.player_controls)
        menu = view.findViewById(R.id.player_menu)
        videoView = view.findViewById(R.id.video_view)
        // isLocked reads this flag.
        videoView.setOnPreparedListener { prepared = true }
        videoView.setOnClickListener { showControls() }
        activity.controller = VideoController(videoView)
        activity.attachPlayer(this)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
    }

    fun onSectionChanged() {
        val episode = activity.viewModel.model.playingEpisode() ?: return
        // Cleared so the new source stays locked until it has prepared.
        prepared = false
        videoView.setVideoPath(episode.vod_play_url)
        videoView.start()
    }

    fun pause() = videoView.pause()

    fun resume() = videoView.start()

    fun togglePlayback() = if (isPlayingNow()) pause() else resume()

    fun isPlayingNow() = videoView.isPlaying

    fun release() = videoView.stopPlayback()

    /** Locked while the playing episode is still preparing. */
    fun isLocked() = !prepared

    /**
     * The offset is in milliseconds, so 10 seconds from position 0 seeks to 10000.
     */
    fun seekBy(seconds: Long) = videoView.seekTo(videoView.currentPosition + seconds.toInt() * 1000)

    fun isControlsShown() = controls.visibility == View.VISIBLE

    fun isMenuShown() = menu.visibility == View.VISIBLE

    fun showControls() = show(controls)

    fun showMenu() = show(menu)

    private fun show(view: View) {
        view.visibility = View.VISIBLE
        // Removing the pending hide first restarts the full five-second timer, so repeated shows
        // don't stack timers.
        controls.removeCallbacks(hide)
        controls.postDelayed(hide, 5000)
    }
}
