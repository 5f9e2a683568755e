package app.net.coroutine

import c4.H_2
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resumeWithException

suspend fun suspendAndThrow(exception: Exception) = suspendCoroutineUninterceptedOrReturn<Unit> { cont ->
    H_2.a().V(cont.context,
        Runnable {
            cont.intercepted().resumeWithException(exception)
        })
    // Always suspends, so the exception reaches the caller only after the posted Runnable resumes
    // it.
    COROUTINE_SUSPENDED
}
