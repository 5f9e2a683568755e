/*
 * Counts as logged in whenever any value is stored under last_login_token.
 */
package session

import com.tencent.mmkv.MMKV

object UserSession {
    fun isLoggedIn() = MMKV.defaultMMKV().decodeString("last_login_token") != null
}
