package com.dortevex.tvb.modules.videodetail.vm

import api.ApiClient
import kotlinx.coroutines.CoroutineScope

// Reports a heat increase for the video given by the request parameters.
internal class VideoHeatAddCoroutine(private val params: Map<String, String>) : suspend (CoroutineScope) -> Any? {

   override suspend fun invoke(scope: CoroutineScope): Any? {
      // params reach the service unchanged, and the reply is returned untyped as Any?.
      return ApiClient.service().videoHeatAdd(params)
   }
}
