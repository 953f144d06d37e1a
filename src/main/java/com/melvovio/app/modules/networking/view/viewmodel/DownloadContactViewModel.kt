package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData

import contracts.ContactState

import java.lang.ref.WeakReference

class DownloadContactViewModel(application: Application) : BaseViewModel(application),
    ContactState {

    override val events = MutableLiveData<Any>()

    private lateinit var contactPresenter: WeakReference<Any>

    override fun release() {
        // The lateinit field has no value until a presenter is set, and until then there is nothing to clear.
        if (this::contactPresenter.isInitialized) this.contactPresenter.clear()
    }
}
