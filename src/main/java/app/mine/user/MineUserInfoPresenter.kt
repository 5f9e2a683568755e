/*
 * Draws a Leanback row item that shows either a logged-in group with the user name or a logged-out
 * group, and keeps it current while the item is bound. Each view holder gets its own Job, made as
 * a child of the presenter's Job. Binding cancels that holder's earlier collectors, sets the state
 * once from UserSession, then starts two Main-thread collectors on the login and user-info flows.
 * Each collector redraws the state and starts background fetches. Unbinding cancels the
 * collectors.
 */
package app.mine.user

import app.R
import session.UserSession
import data.AppDataHolder
import profile.ProfileApi
import userinfo.UserInfoApi
import token.TokenRefresher
import events.ServiceLocator

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.leanback.widget.Presenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

/**
 * 用戶狀態區域
 */
class MineUserInfoPresenter : Presenter(), CoroutineScope {
    private var context: Context? = null
    /**
     * Root Job for this presenter, and the parent of every holder's jobs, so cancelling it would
     * stop the collectors of all holders.
     */
    private val job = Job()
    /**
     * Combines Dispatchers.Main with this presenter's own Job, so every launch here is a child of that Job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        // The context comes from the first parent only and is reused for all later inflations.
        if (context == null) {
            context = parent.context
        }
        val view = LayoutInflater.from(context)
            .inflate(R.layout.app_mine_user_info_item, parent, false)
        // jobs is lateinit and onBindViewHolder reads it, so it has to be set here before any
        // bind.
        return ViewHolder(view).apply { jobs = Job(job) }
    }

    /**
     * 綁定後更新當前UI狀態
     */
    fun updateLoginState(vh: ViewHolder) {
        // 每次進來都取值
        if (UserSession.isLoggedIn()) {
            vh.loginGroup.visibility = View.VISIBLE
            vh.unloginGroup.visibility = View.GONE
            // user_name is read again on each call, so a changed name shows after the next flow
            // event.
            vh.nameView.text = AppDataHolder.instance().userInfo().user_name
        } else {
            vh.unloginGroup.visibility = View.VISIBLE
            vh.loginGroup.visibility = View.GONE
        }
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        viewHolder as ViewHolder
        // A recycled holder would otherwise keep the collectors from its earlier bind, with two
        // sets writing to the same views.
        viewHolder.jobs.cancelChildren()
        // Both groups are hidden first, and updateLoginState then shows exactly one of them.
        viewHolder.loginGroup.visibility = View.GONE
        viewHolder.unloginGroup.visibility = View.GONE
        // 1. 每次進來都取值
        updateLoginState(viewHolder)
        // 2. 收集事件
        launch(viewHolder.jobs) {
            // The emitted value is ignored, and each emission only re-reads the session state.
            ServiceLocator.loginFlow().collect {
                updateLoginState(viewHolder)

                // Refreshes the token, then fetches user info and profile in that order on IO,
                // outside the holder's jobs, so an unbind does not cancel it.
                GlobalScope.launch(Dispatchers.IO) {
                    TokenRefresher.refresh()
                    UserInfoApi.fetchUserInfo()
                    ProfileApi.fetchProfile()
                }
            }
        }
        launch(viewHolder.jobs) {
            ServiceLocator.userInfoFlow().collect {
                updateLoginState(viewHolder)

                // Same as the login case, but without the token refresh.
                GlobalScope.launch(Dispatchers.IO) {
                    UserInfoApi.fetchUserInfo()
                    ProfileApi.fetchProfile()
                }
            }
        }
    }

    /**
     * cancelChildren leaves the holder's Job active, so a later bind can launch on it again.
     */
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        (viewHolder as ViewHolder).jobs.cancelChildren()
    }

    @Suppress("unused")
    class ViewHolder : Presenter.ViewHolder {
        val loginGroup: Group
        val unloginGroup: Group
        val nameView: TextView //显示名称
        lateinit var jobs: Job

        constructor(view: View) : super(view) {
            loginGroup = view.findViewById(R.id.user_info_login_group)
            unloginGroup = view.findViewById(R.id.user_info_unlogin_group)
            // 登录按钮
            view.findViewById<View>(R.id.login_bt)
            //用户名显示
            nameView = view.findViewById(R.id.user_info_name)
        }
    }
}
