/*
 * Hosts a video detail screen on a leanback vertical grid whose rows are an overview, an episode
 * section row, a section group row and recommendation rows, all fed from LiveData in
 * VideoDetailVm. The view model is bound in initView, and observers add or rebuild rows as detail,
 * sections and recommendations arrive. Section and group observers fetch their row presenters by
 * fixed index (1 and 2), matching the order detailLoaded adds them. Key events go to the player
 * presenter while its controls are shown, and otherwise fall through to default focus handling. A
 * Down press also lets the selection listener hide the top content group.
 */
package com.dortevex.tvb.modules.videodetail

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import base.LayoutConfig
import com.dortevex.tvb.R
import com.dortevex.tvb.model.videodetailnormal.VideoDetailOverviewModel
import com.dortevex.tvb.modules.historycollection.HistoryCollectionActivity
import com.dortevex.tvb.modules.search.SearchActivity
import com.dortevex.tvb.modules.videodetail.vm.VideoDetailVm
import content.ContentPresenter
import content.ContentRow
import controller.VideoController
import databinding.VideoDetailBinding
import events.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import player.PlayerPresenter
import presenter.HeaderPresenter
import profile.ProfileApi
import section.SectionPresenter
import section.VideoDetailSectionListRowPresenter
import sectionGroup.SectionGroupPresenter
import sectionGroup.VideoDetailSectionGroupListRowPresenter
import token.TokenRefresher
import ui.ViewUtils
import userinfo.UserInfoApi

class VideoDetailActivity : BaseVmActivity<VideoDetailVm, VideoDetailBinding>(), View.OnClickListener {
    /**
     * Null until attachPlayer runs, so every use is a safe call except the !! in onKeyDown. Those
     * sit behind an isControlsShown() == true check, which only passes for a non-null presenter.
     */
    private var playerPresenter: PlayerPresenter? = null
    var controller: VideoController? = null

    lateinit var sectionGroupAdapter: ArrayObjectAdapter
    lateinit var sectionAdapter: ArrayObjectAdapter
    lateinit var videoContentContainerAdapter: ItemBridgeAdapter
    /**
     * Rows are indexed by position elsewhere: 0 is the overview, 1 the section row and 2 the group
     * row, in the order detailLoaded adds them.
     */
    var rowsAdapter: ArrayObjectAdapter? = null
        private set
    /**
     * Cleared on each key down while player controls are hidden and set only by DPAD_DOWN, so it
     * marks whether the latest such key was Down.
     */
    var downPressed = false
        private set

    /**
     * Shows the content group when focus lands on the item whose view id is R.id.content. It hides
     * the group only when Down moved focus onto a ContentRow.
     */
    private val selectionListener = object : OnChildViewHolderSelectedListener() {
        override fun onChildViewHolderSelected(parent: RecyclerView, child: RecyclerView.ViewHolder?, position: Int, subposition: Int) {
            if (child == null) return
            if (child.itemView.id == R.id.content) {
                controller?.onRowSelected()
                setGroupVisible(true)
            } else {
                // Any child other than R.id.content is taken to come from the ItemBridgeAdapter,
                // so the cast reads its presenter.
                val presenter = (child as ItemBridgeAdapter.ViewHolder).presenter
                if (downPressed && presenter is ContentRow) {
                    setGroupVisible(false)
                }
            }
        }
    }

    fun pausePlayer() {
        playerPresenter?.pause()
    }

    /**
     * The presenter is stored and bound before onPlayerReady so the view model sees a bound player
     * when it reacts.
     */
    fun attachPlayer(playerPresenter: PlayerPresenter?) {
        this.playerPresenter = playerPresenter
        viewModel.bindPlayer(playerPresenter)
        viewModel.onPlayerReady()
    }

    /**
     * Clears the navigator result, opens a fresh detail screen for id, then finishes this one so
     * only one instance stays on the stack.
     */
    fun startVideo(id: Int) {
        viewModel.navigator().result().value = null
        Launcher.start(this, id)
        finish()
    }

    private fun addRow(row: Any) {
        try {
            // While the grid computes layout the row is not added at all. Exceptions from the add
            // are printed and swallowed.
            if (!binding.videoContentContainer.isComputingLayout) {
                rowsAdapter?.add(row)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun initView() {
        // Cleared again in onDestroy.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val presenter = HeaderPresenter(this)
        rowsAdapter = ArrayObjectAdapter(presenter)
        // A missing extra yields 0.
        val videoId = intent.getIntExtra("videoId", 0)
        viewModel.model.setVideoId(videoId)
        binding.videoTopBarAppName.apply {
            ViewUtils.applyTopBar(this)
            text = "\u4f18\u4f17TV"
        }
        videoContentContainerAdapter = ItemBridgeAdapter(rowsAdapter)
        binding.videoContentContainer.apply {
            adapter = videoContentContainerAdapter
            setNumColumns(1)
        }

        // Both adapters are created once here and later cleared and refilled in place, so the
        // ListRows wrapping them stay valid.
        sectionAdapter = ArrayObjectAdapter(SectionPresenter(viewModel))
        sectionGroupAdapter = ArrayObjectAdapter(SectionGroupPresenter(viewModel))

        // reattachVm repeats this binding.
        viewModel.bindActivity(this)

        binding.searchButton.setOnClickListener(this)
        binding.historyButton.setOnClickListener(this)

        // Rebuilds both section rows and restores their selected positions
        viewModel.sectionsRefresh.observe(this) {
            // Read before the adapter is cleared and refilled; it feeds notifyArrayItemRangeChanged(0, oldSectionCount) and
            // decides whether a selection is restored.
            val oldSectionCount = sectionAdapter.size()
            sectionAdapter.clear()
            sectionAdapter.addAll(0, viewModel.model.sectionList())
            // With 5 old items and 8 new, positions 0–4 are marked changed on top of the
            // clear/addAll notifications, so those views rebind.
            sectionAdapter.notifyArrayItemRangeChanged(0, oldSectionCount)
            if (oldSectionCount != 0) {
                val sectionRowPresenter =
                    rowsAdapter?.let { rows -> rows.getPresenter(rows.get(1)) } as VideoDetailSectionListRowPresenter
                // Select the neighbour first so the current section is selected again
                sectionRowPresenter.gridView().setSelectedPosition(viewModel.model.selectedSectionIndex() - 1)
                sectionRowPresenter.gridView().setSelectedPosition(viewModel.model.selectedSectionIndex())
            }
            // Group row is rebuilt the same way, but its selection is restored with a single call.
            val oldGroupCount = sectionGroupAdapter.size()
            sectionGroupAdapter.clear()
            sectionGroupAdapter.addAll(0, viewModel.model.sectionGroupList())
            sectionGroupAdapter.notifyArrayItemRangeChanged(0, oldGroupCount)
            if (oldGroupCount != 0) {
                val groupRowPresenter =
                    rowsAdapter?.let { rows -> rows.getPresenter(rows.get(2)) } as VideoDetailSectionGroupListRowPresenter
                groupRowPresenter.gridView().setSelectedPosition(viewModel.model.selectedGroupIndex())
            }
            viewModel.onRowsUpdated()
        }
        // Rebinds every group item so the highlight moves, then selects position. It is skipped
        // until rows and groups exist.
        viewModel.groupSelection.observe(this) { position ->
            if (rowsAdapter != null && sectionGroupAdapter.size() != 0) {
                val groupRowPresenter =
                    rowsAdapter?.let { rows -> rows.getPresenter(rows.get(2)) } as VideoDetailSectionGroupListRowPresenter
                groupRowPresenter.gridView().adapter?.notifyItemRangeChanged(0, viewModel.model.sectionGroupList().size)
                groupRowPresenter.gridView().setSelectedPosition(position)
            }
        }
        // Moves the section selection to the playing one and tells the player the section changed.
        // It then rebinds every section item before notifying the view model.
        viewModel.playingSection.observe(this) { position ->
            if (rowsAdapter != null && sectionAdapter.size() != 0) {
                val sectionRowPresenter =
                    rowsAdapter?.let { rows -> rows.getPresenter(rows.get(1)) } as VideoDetailSectionListRowPresenter
                sectionRowPresenter.gridView().setSelectedPosition(position)
                playerPresenter?.onSectionChanged()
                sectionAdapter.notifyArrayItemRangeChanged(0, sectionAdapter.size())
                viewModel.onRowsUpdated()
            }
        }

        viewModel.sectionSelection.observe(this) { position ->
            if (rowsAdapter != null && sectionAdapter.size() != 0) {
                val sectionRowPresenter =
                    rowsAdapter?.let { rows -> rows.getPresenter(rows.get(1)) } as VideoDetailSectionListRowPresenter
                sectionRowPresenter.gridView().setSelectedPosition(position)
            }
        }
        // Each emission appends a new recommendation row after the existing rows; earlier ones are
        // not replaced.
        viewModel.recommendList.observe(this) { list ->
            val adapter = ArrayObjectAdapter(ContentPresenter())
            adapter.addAll(0, list)
            addRow(ListRow(adapter))
        }

        binding.videoContentContainer.addOnChildViewHolderSelectedListener(selectionListener)
        // Adds the overview, then the section row and group row only when their lists are
        // non-empty.
        viewModel.detailLoaded.observe(this) {
            addRow(VideoDetailOverviewModel(viewModel))
            if (viewModel.model.sectionList().isNotEmpty()) {
                sectionAdapter.clear()
                sectionAdapter.addAll(0, viewModel.model.sectionList())
                // The row header text comes from the detail's vod_remarks.
                addRow(ListRow(HeaderItem(viewModel.model.detail().vod_info.vod_remarks), sectionAdapter))
            }
            if (viewModel.model.sectionGroupList().isNotEmpty()) {
                sectionGroupAdapter.clear()
                sectionGroupAdapter.addAll(0, viewModel.model.sectionGroupList())
                addRow(ListRow(sectionGroupAdapter))
            }
            viewModel.onRowsUpdated()
        }

        // Collection lives in lifecycleScope, so it stops with the activity. Each reload event
        // reopens the screen on the current episode id.
        lifecycleScope.launch {
            ServiceLocator.reloadEvents().collect {
                startVideo(viewModel.model.currentEpisodeId())
            }
        }
    }


    override fun getLayoutConfig(): LayoutConfig {
        return LayoutConfig(R.layout.video_detail)
    }

    /**
     * Re-binds this activity to the view model, as initView does.
     */
    override fun reattachVm() {
        viewModel.bindActivity(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.history_button -> {
                val historyIntent = Intent(this, HistoryCollectionActivity::class.java)
                // Opens the history screen with SELECT_NAV_ID 0.
                historyIntent.putExtra("SELECT_NAV_ID", 0)
                startActivity(historyIntent)
            }

            R.id.search_button -> {
                val searchIntent = Intent(this, SearchActivity::class.java)
                startActivity(searchIntent)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding.videoContentContainer.removeOnChildViewHolderSelectedListener(selectionListener)
        playerPresenter?.release()
        // GlobalScope lets this work outlive the destroyed activity. Token refresh, user info and
        // profile run in that order on the IO dispatcher.
        GlobalScope.launch(Dispatchers.IO) {
            TokenRefresher.refresh()
            UserInfoApi.fetchUserInfo()
            ProfileApi.fetchProfile()
        }
    }

    /**
     * Returns early when visibility already matches, so it is only written on a change.
     */
    private fun setGroupVisible(visible: Boolean) {
        if (visible) {
            if (binding.contentGroup.visibility == View.VISIBLE) return
            binding.contentGroup.visibility = View.VISIBLE
        } else {
            if (binding.contentGroup.visibility == View.GONE) return
            binding.contentGroup.visibility = View.GONE
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // With controls shown and a menu or lock active, only BACK is taken: it toggles playback
        // when playing, otherwise resumes. Other keys get default handling.
        if (playerPresenter?.isControlsShown() == true) {
            val menu = playerPresenter?.isMenuShown() ?: false
            if (menu || playerPresenter?.isLocked() == true) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (playerPresenter!!.isPlayingNow()) {
                        playerPresenter?.togglePlayback()
                    } else {
                        playerPresenter?.resume()
                    }
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }
            // With controls shown and no menu or lock, Down/Menu opens the menu, Center/Enter
            // shows the controls, and Left/Right seek. Up is swallowed, and unknown keys return
            // false.
            return when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MENU -> {
                    playerPresenter?.showMenu()
                    true
                }

                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    playerPresenter?.showControls()
                    true
                }

                // Each key down event seeks 10 units forward. Holding the key repeats it until
                // onKeyUp calls stopSeek.
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    viewModel.seek(10L)
                    true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    viewModel.seek(-10L)
                    true
                }

                KeyEvent.KEYCODE_DPAD_UP -> {
                    true
                }

                KeyEvent.KEYCODE_BACK -> {
                    if (playerPresenter!!.isPlayingNow()) {
                        playerPresenter?.togglePlayback()
                    } else {
                        playerPresenter?.resume()
                    }
                    true
                }

                else -> false
            }
        }
        // Reached only when controls are hidden or no player is attached.
        downPressed = false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                downPressed = true
                super.onKeyDown(keyCode, event)
            }

            KeyEvent.KEYCODE_BACK -> {
                // Releases the player before default back handling runs.
                playerPresenter?.release()
                super.onKeyDown(keyCode, event)
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * With controls shown and no menu, releasing Left or Right ends the seek begun in onKeyDown.
     * Any other key returns false.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val shown = playerPresenter?.isControlsShown() ?: false
        if (shown) {
            val menu = playerPresenter?.isMenuShown() ?: false
            if (menu) {
                return super.onKeyUp(keyCode, event)
            }
            return when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT -> {
                    viewModel.stopSeek()
                    true
                }

                else -> false
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Passes the id under "videoId", the key initView reads.
     */
    object Launcher {
        fun start(context: Context, videoId: Int) {
            val intent = Intent(context, VideoDetailActivity::class.java)
            intent.putExtra("videoId", videoId)
            context.startActivity(intent)
        }
    }
}
