/*
 * Fetches the user info and, on success, stores it in the memory cache and as JSON in MMKV. The
 * comparison runs before the cache is overwritten, so userInfoFlow fires only when the info really
 * differs from the old value.
 */
package userinfo

import api.ApiClient
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import data.AppDataHolder
import events.ServiceLocator
import net.RequestExecutor

object UserInfoApi {
    suspend fun fetchUserInfo() {
        val result = RequestExecutor.execute { ApiClient.service().getUserInfo() }
        val info = result.data
        if (!result.isSuccess || info == null) return
        val changed = info != AppDataHolder.instance().userInfo()
        AppDataHolder.userCache()["user_info"] = info
        MMKV.defaultMMKV().encode("last_user_info", Gson().toJson(info))
        if (changed) ServiceLocator.userInfoFlow().emit(Unit)
    }
}
