/*
 * Home screen built as a vertical grid of leanback rows: row 0 shows the user status, row 1 the
 * watch history, and recommendation rows are appended when RecommendVm publishes. Both view models
 * are created and observed before init() runs, so their first results reach the rows. Each return
 * to the screen re-fetches the history.
 */
package com.dortevex.tvb.modules.main

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.ViewModelProvider
import app.mine.user.MineUserInfoPresenter
import com.dortevex.tvb.modules.mine.vm.MineVm
import com.dortevex.tvb.modules.recommend.vm.RecommendVm
import content.ContentPresenter

class MainActivity : FragmentActivity() {
    val rows = ArrayObjectAdapter(ListRowPresenter())
    private val historyAdapter = ArrayObjectAdapter(ContentPresenter())
    private lateinit var mineVm: MineVm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(VerticalGridView(this).apply { adapter = ItemBridgeAdapter(rows) })
        rows.add(ListRow(ArrayObjectAdapter(MineUserInfoPresenter()).apply { add(Unit) }))
        rows.add(ListRow(historyAdapter))
        val recommendVm = ViewModelProvider(this)[RecommendVm::class.java]
        mineVm = ViewModelProvider(this)[MineVm::class.java]
        // Each non-empty part becomes its own row, in the order advert, history entry, recommend.
        // An empty part adds no row, so the number of rows varies from one load to the next.
        recommendVm.recommendLiveData.observe(this) { model ->
            listOf(model.advertData, listOfNotNull(model.historyEntity), model.indexRecommendData)
                .filter { it.isNotEmpty() }
                .forEach { rows.add(ListRow(ArrayObjectAdapter(ContentPresenter()).apply { addAll(0, it) })) }
        }
        mineVm.historyCollectionLiveData.observe(this) {
            // setItems with a null diff callback replaces the whole list at once.
            historyAdapter.setItems(it.historyList, null)
        }
        recommendVm.init()
        mineVm.init()
    }

    override fun onRestart() {
        super.onRestart()
        mineVm.refreshHistory()
    }
}
