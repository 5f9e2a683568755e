/*
 * Backs the mine screen: init checks the saved login against the server and loads history, and
 * refreshHistory reloads history alone. Both history paths post a fresh
 * MineHistoryCollectionLoadFinishModel to historyCollectionLiveData, which observers read.
 */
package com.dortevex.tvb.modules.mine.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import api.ApiClient
import com.tencent.mmkv.MMKV
import com.dortevex.tvb.lib.base.BaseViewModel
import com.dortevex.tvb.model.mine.MineHistoryCollectionLoadFinishModel
import data.AppDataHolder
import kotlinx.coroutines.launch
import net.RequestExecutor
import repository.HistoryRepository
import events.ServiceLocator

class MineVm : BaseViewModel() {

    /** 历史/收藏加载结果 */
    val historyCollectionLiveData = MutableLiveData<MineHistoryCollectionLoadFinishModel>()

    /**
     * Starts two independent coroutines in viewModelScope; they run concurrently, finish in no
     * fixed order, and are cancelled when the view model is cleared.
     */
    fun init() {
        // 验证 token 有效性，失效时清除本地登录信息
        viewModelScope.launch {
            val result = RequestExecutor.execute {
                ApiClient.service().getUserInfo()
            }
            // A token the server rejects (not a network or HTTP error) clears the
            // in-memory user cache and both stored keys before logging out.
            if (result.isRejected) {
                AppDataHolder.userCache().clear()
                MMKV.defaultMMKV().remove("last_user_info")
                MMKV.defaultMMKV().remove("last_login_token")
                ServiceLocator.logout()
            }
        }
        viewModelScope.launch {
            val result = HistoryRepository.loadList(3)
            val model = MineHistoryCollectionLoadFinishModel()
            // A failed load still posts the model, leaving historyList at the model's default, so
            // each call yields one emission.
            if (result.isSuccess) {
                model.historyList = result.data ?: emptyList()
            }
            historyCollectionLiveData.postValue(model)
        }
    }

    fun refreshHistory() {
        viewModelScope.launch {
            val result = HistoryRepository.loadList(3)
            val model = MineHistoryCollectionLoadFinishModel()
            // Unlike init, a failure here sets historyList to an empty list explicitly.
            model.historyList = if (result.isSuccess) result.data ?: emptyList() else emptyList()
            historyCollectionLiveData.postValue(model)
        }
    }
}
