/*
 * Process-wide event flows with no replay or buffer, so only collectors already subscribed see an
 * event. Logout emits login first, then reload.
 */
package events

import kotlinx.coroutines.flow.MutableSharedFlow

object ServiceLocator {
    private val login = MutableSharedFlow<Unit>()
    private val userInfo = MutableSharedFlow<Unit>()
    private val reload = MutableSharedFlow<Unit>()

    fun loginFlow() = login
    fun userInfoFlow() = userInfo
    fun reloadEvents() = reload

    suspend fun logout() {
        login.emit(Unit)
        reload.emit(Unit)
    }
}
