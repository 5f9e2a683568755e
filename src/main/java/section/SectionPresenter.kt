/*
 * Binds one episode: it is activated while it is the playing episode, and a click makes the view
 * model play it.
 */
package section

import android.widget.TextView
import api.VideoEntry
import com.dortevex.tvb.modules.videodetail.vm.VideoDetailVm
import content.ContentPresenter

class SectionPresenter(private val vm: VideoDetailVm) : ContentPresenter() {
    override fun bind(view: TextView, item: Any) {
        val episode = item as VideoEntry
        view.text = episode.vod_name
        view.isActivated = episode == vm.model.playingEpisode()
        view.setOnClickListener { vm.playEpisode(episode) }
    }
}
