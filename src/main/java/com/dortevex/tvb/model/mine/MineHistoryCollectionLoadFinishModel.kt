/*
 * Holds the history list that MainActivity puts into its history row.
 */
package com.dortevex.tvb.model.mine

import api.VideoEntry

class MineHistoryCollectionLoadFinishModel {
    var historyList: List<VideoEntry> = emptyList()
}
