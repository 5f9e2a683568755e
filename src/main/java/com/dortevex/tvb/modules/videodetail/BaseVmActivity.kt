/*
 * Base for activities that take their ViewModel and view binding from their own generic type
 * arguments, so a subclass only supplies a layout and its two hooks.
 */
package com.dortevex.tvb.modules.videodetail

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import base.LayoutConfig
import java.lang.reflect.ParameterizedType

/** Creates the ViewModel VM and the binding B (built from the layout's root view) named by the subclass. */
abstract class BaseVmActivity<VM : ViewModel, B : Any> : FragmentActivity() {
    lateinit var viewModel: VM
    lateinit var binding: B

    abstract fun getLayoutConfig(): LayoutConfig
    abstract fun initView()
    abstract fun reattachVm()

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This works only when the concrete class extends BaseVmActivity directly with concrete
        // types: argument 0 is the ViewModel class and argument 1 the binding class.
        val types = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
        viewModel = ViewModelProvider(this)[types[0] as Class<VM>]
        val root = layoutInflater.inflate(getLayoutConfig().layoutId, null)
        setContentView(root)
        // The binding class needs a public constructor that takes the root View. initView runs
        // after this line so it can use binding.
        binding = (types[1] as Class<B>).getConstructor(View::class.java).newInstance(root)
        initView()
    }

    /**
     * reattachVm runs each time the activity comes back after being stopped.
     */
    override fun onRestart() {
        super.onRestart()
        reattachVm()
    }
}
