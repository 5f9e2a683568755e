/*
 * Looks up the detail screen's views once from the inflated root. BaseVmActivity creates this
 * class through its single View constructor, so the layout must contain every id listed here.
 */
package databinding

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.leanback.widget.VerticalGridView
import com.dortevex.tvb.R

class VideoDetailBinding(val root: View) {
    val videoTopBarAppName: TextView = root.findViewById(R.id.video_top_bar_app_name)
    val searchButton: View = root.findViewById(R.id.search_button)
    val historyButton: View = root.findViewById(R.id.history_button)
    val contentGroup: Group = root.findViewById(R.id.content_group)
    val videoContentContainer: VerticalGridView = root.findViewById(R.id.video_content_container)
}
