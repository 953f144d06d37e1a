package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.melvovio.app.modules.networking.NetworkingRepository

/**
 * Base of the networking view models: gives them the repository and releases them when the
 * lifecycle they are bound to is destroyed.
 */
abstract class BaseViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One observer instance, so detachLifecycle removes exactly what attachLifecycle added.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) release()
    }

    /**
     * Every view model gets the same instance, and with it the same contact lists.
     */
    fun networkingRepository(): NetworkingRepository = NetworkingRepository.getInstance(getApplication())

    protected fun attachLifecycle(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    }

    protected fun detachLifecycle(lifecycle: Lifecycle) {
        lifecycle.removeObserver(lifecycleObserver)
    }

    abstract fun release()
}
