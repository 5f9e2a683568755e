/*
 * Reply envelope: code 0 means success, -1 marks a local failure built by RequestExecutor, and any
 * other code counts as a rejection by the server.
 */
package net

import kotlin.coroutines.cancellation.CancellationException

class ApiResult<T>(val code: Int = 0, val msg: String = "", val data: T? = null) {
    val isSuccess get() = code == 0
    val isRejected get() = code != 0 && code != -1
}

object RequestExecutor {
    /** A call that throws gives a failed result, code -1; cancellation still cancels. */
    suspend fun <T> execute(block: suspend () -> ApiResult<T>): ApiResult<T> = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ApiResult(-1, e.toString())
    }
}
