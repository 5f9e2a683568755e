/*
 * Keeps the grid of the last row it initialised so callers can read its selection; gridView()
 * throws until a row has been created.
 */
package section

import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.RowPresenter

open class VideoDetailSectionListRowPresenter : ListRowPresenter() {
    private var gridView: HorizontalGridView? = null

    fun gridView() = gridView!!

    override fun initializeRowViewHolder(holder: RowPresenter.ViewHolder) {
        super.initializeRowViewHolder(holder)
        gridView = (holder as ViewHolder).gridView
    }
}
