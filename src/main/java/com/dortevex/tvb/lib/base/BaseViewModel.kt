/*
 * Base ViewModel that gives each subclass its own StateHolder, whose loading LiveData lets
 * observers follow load progress.
 */
package com.dortevex.tvb.lib.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {
    class StateHolder {
        val loadingLiveData = MutableLiveData<Any?>()
    }

    private val stateHolder = StateHolder()

    fun stateHolder() = stateHolder
}
