/*
 * Raises the exception only after a real suspension, by resuming the caller from a task posted to
 * Dispatchers.Default.
 */
package app.net.coroutine

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resumeWithException

suspend fun suspendAndThrow(exception: Exception) = suspendCoroutineUninterceptedOrReturn<Unit> { cont ->
    Dispatchers.Default.dispatch(cont.context,
        Runnable {
            // intercepted() makes the resume go through the caller's own dispatcher.
            cont.intercepted().resumeWithException(exception)
        })
    COROUTINE_SUSPENDED
}
