/*
 * Plain list-row presenter that HeaderPresenter uses for every row that is neither sections nor
 * groups.
 */
package content

import androidx.leanback.widget.ListRowPresenter

class ContentRow : ListRowPresenter()
