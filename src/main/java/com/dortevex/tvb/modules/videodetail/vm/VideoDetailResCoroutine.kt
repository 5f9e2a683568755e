package com.dortevex.tvb.modules.videodetail.vm

import api.ApiClient
import kotlinx.coroutines.CoroutineScope

// Fetches the video detail for the given request parameters.
internal class VideoDetailResCoroutine(private val params: Map<String, String>) : suspend (CoroutineScope) -> Any? {

   override suspend fun invoke(scope: CoroutineScope): Any? {
      // The service result comes back typed as Any?, so callers must cast it themselves.
      return ApiClient.service().videoDetail(params)
   }
}
