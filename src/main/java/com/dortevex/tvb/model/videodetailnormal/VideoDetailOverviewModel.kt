/*
 * Row item that HeaderPresenter maps to PlayerPresenter, which reads the detail through vm.
 */
package com.dortevex.tvb.model.videodetailnormal

import com.dortevex.tvb.modules.videodetail.vm.VideoDetailVm

class VideoDetailOverviewModel(val vm: VideoDetailVm)
