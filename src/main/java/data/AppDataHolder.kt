/*
 * Resolves the current user info from the in-memory cache first, then from the JSON saved in MMKV,
 * and otherwise returns an empty UserInfo. The companion's cache map is shared across the whole
 * process.
 */
package data

import api.UserInfo
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.util.concurrent.ConcurrentHashMap

class AppDataHolder {
    fun userInfo(): UserInfo = userCache()["user_info"] as? UserInfo
        ?: MMKV.defaultMMKV().decodeString("last_user_info")?.let { Gson().fromJson(it, UserInfo::class.java) }
        ?: UserInfo()

    companion object {
        private val instance = AppDataHolder()
        private val cache = ConcurrentHashMap<String, Any>()

        fun instance() = instance
        fun userCache(): MutableMap<String, Any> = cache
    }
}
