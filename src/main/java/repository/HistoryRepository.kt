/*
 * When the call throws, a code -1 result comes back instead of an exception.
 */
package repository

import api.ApiClient
import net.RequestExecutor

/** The user's history list. */
object HistoryRepository {
    suspend fun loadList(limit: Int) = RequestExecutor.execute { ApiClient.service().getHistory(limit) }
}
