/*
 * Loads the home recommendation screen in one pass: init starts the advert, recommend and history
 * requests concurrently, waits for all three, and posts one RecommendLoadFinishModel. Each field
 * is filled only when its own request succeeded with non-null data, so partial failures still
 * produce a model.
 */
package com.dortevex.tvb.modules.recommend.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import api.ApiClient
import com.dortevex.tvb.lib.base.BaseViewModel
import com.dortevex.tvb.model.recommend.RecommendLoadFinishModel
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import net.RequestExecutor
import repository.HistoryRepository

class RecommendVm : BaseViewModel() {

    /** 首页推荐加载结果 */
    var recommendLiveData = MutableLiveData<RecommendLoadFinishModel>()
        private set

    fun init() {
        viewModelScope.launch {
            // Set with value rather than postValue, which works because viewModelScope runs on the
            // main dispatcher.
            stateHolder().loadingLiveData.value = null

            // 并行请求
            val advertDeferred = async {
                RequestExecutor.execute {
                    ApiClient.service().getAdverts(2)
                }
            }
            val recommendDeferred = async {
                RequestExecutor.execute {
                    ApiClient.service().getRecommend()
                }
            }
            val historyDeferred = async {
                HistoryRepository.loadList(1)
            }

            // All three requests have already started, so awaiting them in turn waits only as long
            // as the slowest.
            val advertResult = advertDeferred.await()
            val recommendResult = recommendDeferred.await()
            val historyResult = historyDeferred.await()

            val model = RecommendLoadFinishModel()
            if (advertResult.isSuccess && advertResult.data != null) {
                model.advertData = advertResult.data!!
            }
            // Only the first history entry is kept; an empty list leaves historyEntity unset.
            if (historyResult.isSuccess && historyResult.data != null && historyResult.data!!.isNotEmpty()) {
                model.historyEntity = historyResult.data!![0]
            }
            if (recommendResult.isSuccess && recommendResult.data != null) {
                model.indexRecommendData = recommendResult.data!!
            }

            recommendLiveData.postValue(model)
        }
    }
}
