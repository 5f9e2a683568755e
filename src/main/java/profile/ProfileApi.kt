/*
 * Stores a successfully fetched profile in the shared user cache under profile; a failure leaves
 * the cache unchanged.
 */
package profile

import api.ApiClient
import data.AppDataHolder
import net.RequestExecutor

object ProfileApi {
    suspend fun fetchProfile() {
        val result = RequestExecutor.execute { ApiClient.service().getProfile() }
        if (result.isSuccess) result.data?.let { AppDataHolder.userCache()["profile"] = it }
    }
}
