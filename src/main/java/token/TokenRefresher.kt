/*
 * Replaces the stored token with a fresh one from the server. It is skipped when logged out, and a
 * failed or empty reply keeps the old token.
 */
package token

import api.ApiClient
import com.tencent.mmkv.MMKV
import net.RequestExecutor
import session.UserSession

object TokenRefresher {
    suspend fun refresh() {
        if (!UserSession.isLoggedIn()) return
        val result = RequestExecutor.execute { ApiClient.service().refreshToken() }
        if (result.isSuccess) result.data?.let { MMKV.defaultMMKV().encode("last_login_token", it) }
    }
}
