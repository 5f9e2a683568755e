/*
 * Holds the state of the video detail screen. VideoDetailModel keeps the loaded detail, the
 * playing episode and which group of ten episodes is shown. VideoDetailVm loads the detail, drives
 * the model from clicks and publishes every change through its LiveData fields. Seek steps are
 * summed until stopSeek hands the total to the bound player.
 */
package com.dortevex.tvb.modules.videodetail.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import api.VideoDetail
import api.VideoEntry
import com.dortevex.tvb.lib.base.BaseViewModel
import com.dortevex.tvb.modules.videodetail.VideoDetailActivity
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import net.ApiResult
import net.RequestExecutor
import player.PlayerPresenter

const val GROUP_SIZE = 10

class VideoDetailModel {
    var videoId = 0
        private set
    private var detail = VideoDetail()
    var playingIndex = 0
        private set
    var shownGroup = 0

    fun setVideoId(id: Int) {
        videoId = id
    }

    fun setDetail(detail: VideoDetail) {
        this.detail = detail
        // Plays the episode whose id matches the opened videoId, falling back to index 0 when none
        // matches. For example, opening 112 among episodes 101..112 plays index 11 and shows group
        // 1.
        play(detail.episodes.indexOfFirst { it.vod_id == videoId }.coerceAtLeast(0))
    }

    /** Makes the episode at index the playing one and shows its group. */
    fun play(index: Int) {
        playingIndex = index
        shownGroup = index / GROUP_SIZE
    }

    fun detail() = detail

    /**
     * Each range covers up to ten indices, so 12 episodes give [0..9, 10..11]. A single group
     * yields an empty list.
     */
    fun sectionGroupList() = detail.episodes.indices.chunked(GROUP_SIZE).map { it.first()..it.last() }.takeIf { it.size > 1 }.orEmpty()

    fun sectionList() = detail.episodes.drop(shownGroup * GROUP_SIZE).take(GROUP_SIZE)

    fun selectedGroupIndex() = shownGroup

    /**
     * With index 11 playing and group 1 shown, this gives 1. With group 0 shown instead, it gives
     * 0.
     */
    fun selectedSectionIndex() = if (playingIndex / GROUP_SIZE == shownGroup) playingIndex % GROUP_SIZE else 0

    fun playingEpisode() = detail.episodes.getOrNull(playingIndex)

    fun currentEpisodeId() = playingEpisode()?.vod_id ?: videoId
}

class VideoDetailVm : BaseViewModel() {
    class Navigator {
        private val result = MutableLiveData<Any?>()
        fun result() = result
    }

    val model = VideoDetailModel()
    val detailLoaded = MutableLiveData<Unit>()
    val recommendList = MutableLiveData<List<VideoEntry>>()
    val sectionsRefresh = MutableLiveData<Unit>()
    val playingSection = MutableLiveData<Int>()
    val groupSelection = MutableLiveData<Int>()
    val sectionSelection = MutableLiveData<Int>()
    private val navigator = Navigator()
    private var player: PlayerPresenter? = null
    private var started = false
    private var seekSeconds = 0L

    fun navigator() = navigator

    fun bindActivity(activity: VideoDetailActivity) {
        if (!started) initVideoData()
        started = true
    }

    fun initVideoData() {
        viewModelScope.launch(block = InitVideoDataCoroutine(this))
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun loadVideoDetail() {
        val params = mapOf("id" to model.videoId.toString())
        val result = RequestExecutor.execute { coroutineScope(VideoDetailResCoroutine(params)) as ApiResult<VideoDetail> }
        // When the request fails, data is null and the method returns here, so nothing is posted
        // and no heat hit is sent.
        model.setDetail(result.data ?: return)
        detailLoaded.postValue(Unit)
        recommendList.postValue(model.detail().recommend)
        RequestExecutor.execute { coroutineScope(VideoHeatAddCoroutine(params)) as ApiResult<Any> }
    }

    fun playEpisode(episode: VideoEntry) {
        model.play(model.detail().episodes.indexOf(episode))
        playingSection.value = model.selectedSectionIndex()
    }

    fun showGroup(group: IntRange) {
        // Only the shown group changes; playingIndex stays as it was.
        model.shownGroup = model.sectionGroupList().indexOf(group)
        sectionsRefresh.value = Unit
    }

    fun onRowsUpdated() {
        groupSelection.postValue(model.selectedGroupIndex())
        sectionSelection.postValue(model.selectedSectionIndex())
    }

    fun bindPlayer(player: PlayerPresenter?) {
        this.player = player
    }

    fun onPlayerReady() {
        player?.onSectionChanged()
    }

    fun seek(seconds: Long) {
        // Steps add up: +10, +10 and -10 total 10 seconds, which stopSeek applies in one jump and
        // then resets.
        seekSeconds += seconds
    }

    fun stopSeek() {
        player?.seekBy(seekSeconds)
        seekSeconds = 0
    }
}
