package com.dortevex.tvb.modules.videodetail.vm

import kotlinx.coroutines.CoroutineScope

// Block run by VideoDetailVm.initVideoData to load the video detail.
internal class InitVideoDataCoroutine(
  private val videoDetailVm: VideoDetailVm
) : suspend (CoroutineScope) -> Unit {

  /**
   * Finishes only when loadVideoDetail returns, so whoever launches this block waits on the whole
   * load.
   */
  override suspend fun invoke(
      scope: CoroutineScope
  ) {
    videoDetailVm.loadVideoDetail()
  }
}
