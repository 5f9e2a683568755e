/*
 * Picks a presenter for each detail-screen row. The overview model gets the player; every other
 * item must be a ListRow, told apart by whether its adapter is the activity's section or group
 * adapter, and all others fall back to ContentRow. Each presenter is created once per selector and
 * reused.
 */
package presenter

import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import com.dortevex.tvb.model.videodetailnormal.VideoDetailOverviewModel
import com.dortevex.tvb.modules.videodetail.VideoDetailActivity
import content.ContentRow
import player.PlayerPresenter
import section.VideoDetailSectionListRowPresenter
import sectionGroup.VideoDetailSectionGroupListRowPresenter

class HeaderPresenter(private val activity: VideoDetailActivity) : PresenterSelector() {
    private val player = PlayerPresenter(activity)
    private val section = VideoDetailSectionListRowPresenter()
    private val group = VideoDetailSectionGroupListRowPresenter()
    private val content = ContentRow()

    override fun getPresenter(item: Any?): Presenter = when {
        item is VideoDetailOverviewModel -> player
        (item as ListRow).adapter === activity.sectionAdapter -> section
        item.adapter === activity.sectionGroupAdapter -> group
        else -> content
    }
}
