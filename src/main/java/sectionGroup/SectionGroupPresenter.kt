/*
 * Binds an index range shown 1-based, so 10..11 reads "11-12". It is activated while it holds the
 * playing episode, and a click shows its episodes.
 */
package sectionGroup

import android.widget.TextView
import com.dortevex.tvb.modules.videodetail.vm.VideoDetailVm
import content.ContentPresenter

class SectionGroupPresenter(private val vm: VideoDetailVm) : ContentPresenter() {
    override fun bind(view: TextView, item: Any) {
        val group = item as IntRange
        view.text = "${group.first + 1}-${group.last + 1}"
        view.isActivated = vm.model.playingIndex in group
        view.setOnClickListener { vm.showGroup(group) }
    }
}
