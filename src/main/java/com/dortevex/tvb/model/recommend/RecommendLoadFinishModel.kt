/*
 * Groups the advert, last-history and recommended videos that MainActivity appends as rows.
 */
package com.dortevex.tvb.model.recommend

import api.VideoEntry

class RecommendLoadFinishModel {
    var advertData: List<VideoEntry> = emptyList()
    var historyEntity: VideoEntry? = null
    var indexRecommendData: List<VideoEntry> = emptyList()
}
