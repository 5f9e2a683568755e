/*
 * Robolectric tests that drive the home and detail screens against StubApi. Each test starts from
 * a logged-out store and an empty user cache, and every activity a test builds is tracked in
 * started so it can be destroyed afterwards. Helpers idle the main looper until a condition holds,
 * find views by their exact text, and reach into the detail screen's rows, grids and VideoView.
 * settle() relies on StubApi's request count to tell when calls have stopped.
 */
package com.dortevex.tvb

import android.app.Activity
import android.view.*
import android.view.KeyEvent.*
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.*
import androidx.leanback.widget.ListRow
import api.VideoEntry
import app.net.coroutine.suspendAndThrow
import com.dortevex.tvb.modules.historycollection.HistoryCollectionActivity
import com.dortevex.tvb.modules.main.MainActivity
import com.dortevex.tvb.modules.mine.vm.MineVm
import com.dortevex.tvb.modules.recommend.vm.RecommendVm
import com.dortevex.tvb.modules.search.SearchActivity
import com.dortevex.tvb.modules.videodetail.VideoDetailActivity
import com.tencent.mmkv.MMKV
import content.ContentRow
import data.AppDataHolder
import events.ServiceLocator
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVideoView.STOP
import player.PlayerPresenter
import section.VideoDetailSectionListRowPresenter
import sectionGroup.VideoDetailSectionGroupListRowPresenter
import stubs.api.StubApi
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val started = mutableListOf<ActivityController<*>>()
    private val store = MMKV.defaultMMKV()

    @Before
    fun start() {
        StubApi.start()
        // Reset here because some tests make StubApi unreachable.
        StubApi.unreachable = false
        store.remove("last_login_token")
        store.remove("last_user_info")
        AppDataHolder.userCache().clear()
    }

    @After
    fun stop() {
        started.forEach { it.destroy() }
        // Destroying activities can start more requests, so wait for them before the next test
        // begins.
        settle()
    }

    /**
     * Loops until a full round of twenty looper idles sees no new request. If the counts go 0,
     * then 3, then 3 again, the loop ends after the third round.
     */
    private fun settle() {
        var seen = -1
        while (seen != StubApi.requests) {
            seen = StubApi.requests
            repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        }
    }

    /**
     * Gives up after 500 polls, at least five seconds, and then fails through assertTrue.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private fun token() = store.decodeString("last_login_token")

    private fun login() = store.encode("last_login_token", StubApi.user()["token"].asString)

    /**
     * Emits on the main dispatcher without blocking the test thread; collectors run when the
     * looper is idled.
     */
    private fun emit(flow: MutableSharedFlow<Unit>) = GlobalScope.launch(Dispatchers.Main) { flow.emit(Unit) }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string
     * exactly.
     */
    private fun View.find(text: String): View? = if (this is TextView && this.text == text) this
        else (this as? ViewGroup)?.let { (0 until it.childCount).firstNotNullOfOrNull { i -> it.getChildAt(i).find(text) } }

    private fun Activity.find(text: String) = window.decorView.find(text)

    private fun home() = Robolectric.buildActivity(MainActivity::class.java).also { started += it }.setup()

    /**
     * Collects the vod_ids of a ListRow's items in adapter order.
     */
    private fun ids(row: Any) = (row as ListRow).adapter.let { a -> (0 until a.size()).map { (a[it] as VideoEntry).vod_id } }

    /**
     * Captures the intent the launcher starts, then builds the detail activity with it, so its
     * extras arrive as they would in a real launch.
     */
    private fun open(id: Int): VideoDetailActivity {
        val from = Robolectric.buildActivity(SearchActivity::class.java).get()
        VideoDetailActivity.Launcher.start(from, id)
        return Robolectric.buildActivity(VideoDetailActivity::class.java, shadowOf(from).nextStartedActivity)
            .also { started += it }.setup().get()
    }

    /**
     * Loaded means the screen has four rows and the video is playing.
     */
    private fun VideoDetailActivity.loaded() = also { waitUntil { rowsAdapter!!.size() == 4 && video().isPlaying } }

    private fun VideoDetailActivity.video() = findViewById<VideoView>(R.id.video_view)

    private fun VideoDetailActivity.grid(row: Int) =
        (rowsAdapter!!.getPresenter(rowsAdapter!![row]) as VideoDetailSectionListRowPresenter).gridView()

    private fun VideoDetailActivity.down(code: Int) = onKeyDown(code, KeyEvent(ACTION_DOWN, code))

    /**
     * Fires the prepared callback by hand, which sets prepared and unlocks the player.
     */
    private fun VideoDetailActivity.prepare() = shadowOf(video()).onPreparedListener.onPrepared(null)

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Logged in so the history row loads: five rows means the user row, the history row and three
     * recommendation parts.
     */
    @Test
    fun homeShowsRowsAndItemClickOpensVideo() = with(login().let { home().get() }) {
        waitUntil { rows.size() == 5 && ids(rows[1]).isNotEmpty() }
        // Rows 1 to 4 hold the history list, the adverts, the single history entry and the
        // recommendations.
        assertEquals(listOf(listOf(2), listOf(3), listOf(2), listOf(1, 2)), (1..4).map { ids(rows[it]) })
        find("Mountain Kitchen")!!.performClick()
        // The launch intent must carry the clicked video's id under videoId.
        assertEquals(3, shadowOf(this).nextStartedActivity.getIntExtra("videoId", 0))
    }

    /**
     * Runs once with StubApi reachable and once unreachable; both runs must signal loading and
     * publish a model.
     */
    @Test
    fun recommendKeepsDefaultOfFailedPartsAndServerOutage() = listOf(false, true).forEach { unreachable ->
        StubApi.unreachable = unreachable
        with(RecommendVm()) {
            var loading = false
            stateHolder().loadingLiveData.observeForever { loading = true }
            init()
            waitUntil { loading && recommendLiveData.value != null }
            val model = recommendLiveData.value!!
            assertNull(model.historyEntity)
            // Failed parts keep their empty defaults, so an outage leaves only empty lists.
            assertEquals(if (unreachable) listOf() else listOf(3, 1, 2), (model.advertData + model.indexRecommendData).map { it.vod_id })
        }
    }

    /**
     * Three rounds in turn: a rejected token, then a valid token, then a valid token with StubApi
     * unreachable. Only the first round may log out, so exactly one login event must arrive.
     */
    @Test
    fun mineInitLogsOutOnRejectedTokenOnly() {
        var logins = 0
        GlobalScope.launch(Dispatchers.Main) { ServiceLocator.loginFlow().collect { logins++ } }
        for (rejected in listOf(true, false, false)) {
            if (rejected) store.encode("last_login_token", "rejected") else login()
            store.encode("last_user_info", "{}")
            AppDataHolder.userCache()["profile"] = 1
            val vm = MineVm().apply { init() }
            waitUntil { vm.historyCollectionLiveData.value != null && logins == 1 }
            settle()
            // Token, saved user info and cache are all cleared exactly when the token was
            // rejected.
            assertEquals(rejected, token() == null && store.decodeString("last_user_info") == null && AppDataHolder.userCache().isEmpty())
            // History is empty after a logout or an outage and filled otherwise.
            assertEquals(rejected || StubApi.unreachable, vm.historyCollectionLiveData.value!!.historyList.isEmpty())
            StubApi.unreachable = !rejected
        }
        assertEquals(1, logins)
    }

    /**
     * After a video is opened, bringing the home screen back through onRestart must reload
     * history, which then lists video 3 ahead of 2.
     */
    @Test
    fun historyRowRefreshesWhenHomeComesBack() {
        login()
        val home = home()
        waitUntil { ids(home.get().rows[1]) == listOf(2) }
        open(3)
        settle()
        home.pause().stop().restart().start().resume()
        waitUntil { ids(home.get().rows[1]) == listOf(3, 2) }
    }

    @Test
    fun userStatusFollowsLoginAndUserInfoEvents() = with(login().let { store.encode("last_user_info", "{\"user_name\":\"Ann\"}") }.let { home().get() }) {
        val group = findViewById<View>(app.R.id.user_info_login_group)
        waitUntil { find("Ann") != null && group.visibility == View.VISIBLE }
        val first = token()
        emit(ServiceLocator.loginFlow())
        // A login event must refresh the token and fetch the profile. Removing profile here lets
        // the next wait detect a fresh fetch.
        waitUntil { token() != first && AppDataHolder.userCache().remove("profile") != null }
        val refreshed = token()
        emit(ServiceLocator.userInfoFlow())
        // A user-info event refetches the profile but leaves the token as it was.
        waitUntil { AppDataHolder.userCache()["profile"] != null && token() == refreshed }
        // Replacing row 0 with itself makes the grid bind the user row again.
        rows.replace(0, rows[0])
        ShadowLooper.idleMainLooper(1, SECONDS)
        // Once the token is gone, the next login event must switch the user row to its logged-out
        // group.
        store.remove("last_login_token")
        emit(ServiceLocator.loginFlow())
        waitUntil { !shown(app.R.id.user_info_login_group) && shown(app.R.id.user_info_unlogin_group) }
        assertEquals(View.VISIBLE, group.visibility)
    }

    @Test
    fun suspendAndThrowThrowsToCaller() {
        // The exception must reach the caller unchanged, with the same type and message.
        val thrown = runBlocking { runCatching { suspendAndThrow(IllegalStateException("boom")) }.exceptionOrNull() }
        assertTrue(thrown is IllegalStateException && thrown.message == "boom")
    }

    /**
     * Opens 112, the last of twelve episodes, which sits at position 1 of group 1, so both grids
     * must select position 1.
     */
    @Test
    fun detailLoadsRowsSelectsOpenedEpisodeAndAddsHeatOnce() = with(open(112).loaded()) {
        val rows = rowsAdapter!!
        assertEquals(
            listOf(PlayerPresenter::class, VideoDetailSectionListRowPresenter::class, VideoDetailSectionGroupListRowPresenter::class, ContentRow::class),
            (0..3).map { rows.getPresenter(rows[it])::class })
        assertEquals("12 episodes", (rows[1] as ListRow).headerItem.name)
        assertTrue(binding.videoTopBarAppName.text.isNotEmpty() && find("A fishing town through one year.") != null)
        assertEquals(listOf(1, 1), listOf(grid(1).selectedPosition, grid(2).selectedPosition))
        // An unknown id loads nothing, so that screen shows no rows.
        val unknown = open(0)
        settle()
        assertEquals(0, unknown.rowsAdapter!!.size())
        // After the one successful load, StubApi's hit count for video 1 must read 6.
        assertEquals(6, StubApi.video(1)!!["vod_hits"].asInt)
    }

    /**
     * Clicking episode 3 must move the section selection to position 2, load its play URL and
     * leave only that episode activated.
     */
    @Test
    fun episodeClickPlaysAndMarksIt() = with(open(1).loaded()) {
        find("Episode 3")!!.performClick()
        waitUntil { grid(1).selectedPosition == 2 }
        assertTrue(shadowOf(video()).videoPath.endsWith("/v/103.mp4"))
        assertTrue(find("Episode 3")!!.isActivated && !find("Episode 1")!!.isActivated)
    }

    /**
     * Showing group 11-12 lists two episodes, while group 1-10 stays activated because the first
     * episode is still playing.
     */
    @Test
    fun groupClickShowsItsEpisodes() = with(open(1).loaded()) {
        find("11-12")!!.performClick()
        waitUntil { sectionAdapter.size() == 2 && grid(2).selectedPosition == 1 }
        assertEquals(111, (sectionAdapter[0] as VideoEntry).vod_id)
        assertTrue(find("1-10")!!.isActivated)
    }

    /**
     * Both buttons start activities; the history intent must carry SELECT_NAV_ID 0.
     */
    @Test
    fun topBarButtonsOpenHistoryAndSearch() = with(open(1)) {
        binding.searchButton.performClick()
        binding.historyButton.performClick()
        val history = shadowOf(this).nextStartedActivity
        assertEquals(0, history.getIntExtra("SELECT_NAV_ID", -1))
        assertEquals(listOf(HistoryCollectionActivity::class.java, SearchActivity::class.java).map { it.name },
            listOf(history, shadowOf(this).nextStartedActivity).map { it.component!!.className })
    }

    /**
     * After switching to episode 3, a logout must finish the screen and relaunch it with that
     * episode's id, 103.
     */
    @Test
    fun logoutRestartsOnCurrentEpisode() = with(open(1).loaded()) {
        find("Episode 3")!!.performClick()
        GlobalScope.launch(Dispatchers.Main) { ServiceLocator.logout() }
        waitUntil { isFinishing }
        assertEquals(103, shadowOf(this).nextStartedActivity.getIntExtra("videoId", 0))
    }

    /**
     * Destroying the logged-in screen must clear keep-screen-on and stop the video, then refresh
     * both the token and the profile.
     */
    @Test
    fun leavingReleasesPlayerAndRefreshesSession() = with(login().let { open(1).loaded() }) {
        val first = token()
        // removeLast takes this activity out of started, so stop() won't destroy it a second time.
        started.removeLast().destroy()
        assertEquals(0, window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        assertEquals(STOP, shadowOf(video()).currentVideoState)
        waitUntil { token() != first && AppDataHolder.userCache()["profile"] != null }
    }

    /**
     * The first episode plays on load, and pausePlayer stops it.
     */
    @Test
    fun attachedPlayerPlaysEpisodeAndPauses() = with(open(1).loaded()) {
        assertTrue(shadowOf(video()).videoPath.endsWith("/v/101.mp4"))
        pausePlayer()
        assertFalse(video().isPlaying)
    }

    /**
     * With controls shown and the player prepared, every key must be consumed. Releasing right
     * applies the summed seek of 10 seconds, and playback ends up paused.
     */
    @Test
    fun keysDrivePlaybackWhileControlsShown() = with(open(1).loaded()) {
        prepare()
        video().performClick()
        assertTrue(shown(R.id.player_controls))
        listOf(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER, KEYCODE_BACK)
            .forEach { assertTrue(down(it)) }
        onKeyUp(KEYCODE_DPAD_RIGHT, null)
        assertEquals(10000, video().currentPosition)
        assertFalse(video().isPlaying)
        // Back resumes playback and down opens the menu.
        down(KEYCODE_BACK)
        assertTrue(video().isPlaying)
        down(KEYCODE_DPAD_DOWN)
        assertTrue(shown(R.id.player_menu))
        // After five idle seconds the hide timer has cleared both overlays.
        ShadowLooper.idleMainLooper(5, SECONDS)
        assertFalse(shown(R.id.player_controls) || shown(R.id.player_menu))
    }

    /**
     * While the player is locked before prepare, and again while the menu is open, right is
     * refused, yet back still acts in both states.
     */
    @Test
    fun onlyBackActsWhileMenuShownOrLocked() = with(open(1).loaded()) {
        video().performClick()
        assertFalse(down(KEYCODE_DPAD_RIGHT))
        down(KEYCODE_BACK)
        assertFalse(video().isPlaying)
        prepare()
        down(KEYCODE_DPAD_DOWN)
        assertFalse(down(KEYCODE_DPAD_RIGHT))
        down(KEYCODE_BACK)
        assertTrue(video().isPlaying)
    }

    /**
     * Selecting the last row hides the top bar group, and returning to row 0 shows it and focuses
     * the video. A full back press then finishes the screen and stops playback.
     */
    @Test
    fun rowSelectionTogglesTopBarAndBackLeaves() = with(open(1).loaded()) {
        down(KEYCODE_DPAD_DOWN)
        binding.videoContentContainer.selectedPosition = 3
        waitUntil { binding.contentGroup.visibility == View.GONE }
        binding.videoContentContainer.selectedPosition = 0
        waitUntil { binding.contentGroup.visibility == View.VISIBLE && video().isFocused }
        dispatchKeyEvent(KeyEvent(ACTION_DOWN, KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(ACTION_UP, KEYCODE_BACK))
        assertTrue(isFinishing && shadowOf(video()).currentVideoState == STOP)
    }
}
