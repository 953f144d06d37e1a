/*
 * Runs contact discovery for a screen in one of two modes, badge contacts or the general discover
 * list, and sends each request to the networking repository for the matching mode, passing this
 * object as its state. Events posted to events reach handleEvent once attach has run, and
 * handleEvent turns them into presenter calls: success callbacks, restoring a contact after a
 * failed request, or alerts and messages. The presenter is held through a lateinit weak reference,
 * so attach must run before any event is handled or clearPresenter is called.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import android.os.Handler

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.melvovio.app.utils.TCObject

import contracts.DiscoverPresenter
import contracts.DiscoverState
import contracts.ResultEvent

import java.lang.ref.WeakReference

class DiscoverViewModel(application: Application) : BaseViewModel(application),
    DiscoverState {

    /**
     * Typed Any because this stream carries both ResultEvent objects and bare String codes;
     * handleEvent drops values of any other type.
     */
    override val events = MutableLiveData<Any>()
    override val count = MutableLiveData<Int>()
    override val pendingContacts = MutableLiveData<Map<String, List<TCObject>>>()
    override val requestedContacts = MutableLiveData<Map<String, List<TCObject>>>()

    private var handler: Handler? = null
    /**
     * Reading this before attach throws UninitializedPropertyAccessException. Once the presenter
     * is collected, get() returns null and every presenter call below is skipped.
     */
    private lateinit var discoverPresenter: WeakReference<DiscoverPresenter>

    // 2 works on the badge contacts, any other value on the discover list
    private var viewMode: Int = 1

    override fun release() {
    }

    private fun handleEvent(event: Any?) {
        when(event) {
            is ResultEvent -> {
                // Each matched code casts event.data to TCObject, so other data throws
                // ClassCastException. Codes not listed are ignored.
                when (event.code) {
                    "ERROR_SENT_REQUEST_SUCCESS" -> {
                        val contact = event.data as TCObject
                        showSentRequestSuccess(contact)
                    }
                    "ERROR_ACCEPT_REQUEST_SUCCESS" -> {
                        val contact = event.data as TCObject
                        showAcceptRequestSuccess(contact)
                    }
                    "ERROR_SENT_REQUEST_UNKNOWN" -> {
                        // Failure branches first show the error and then hand the contact back
                        // through restoreContact.
                        showErrorMessage("general_alert_message_something_wrong", cancelable = false, shouldFinishView = false)
                        val contact = event.data as TCObject
                        showSentRequestError(contact)
                    }
                    "ERROR_ACCEPT_REQUEST_INTERNET_UNAVAILABLE" -> {
                        showConnectionError(cancelable = true, shouldFinishView = false)
                        val contact = event.data as TCObject
                        showAcceptRequestError(contact)
                    }
                    "ERROR_ACCEPT_REQUEST_UNKNOWN" -> {
                        showErrorMessage("general_alert_message_something_wrong", cancelable = false, shouldFinishView = false)
                        val contact = event.data as TCObject
                        showAcceptRequestError(contact)
                    }
                    "ERROR_SENT_REQUEST_INTERNET_UNAVAILABLE" -> {
                        showConnectionError(cancelable = true, shouldFinishView = false)
                        val contact = event.data as TCObject
                        showSentRequestError(contact)
                    }
                }
            }
            is String -> {
                when(event) {
                    "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN" -> {
                        // Badge-specific failures surface only in badge mode (viewMode 2).
                        // ERROR_UNKNOWN below is shown in every mode.
                        if (2 == viewMode) {
                            showErrorMessage("general_alert_message_something_wrong", cancelable = false, shouldFinishView = false)
                        }
                    }
                    "ERROR_UNKNOWN" -> {
                        showErrorMessage("general_alert_message_something_wrong", cancelable = false, shouldFinishView = false)
                    }
                    "ERROR_DISCOVER_CONTACT_FOR_BADGE_INTERNET_UNAVAILABLE" -> {
                        if (2 == viewMode) {
                            showConnectionError(cancelable = true, shouldFinishView = false)
                        }
                    }
                }
            }
        }
    }

    /**
     * With cancelable true the presenter gets an alert that carries shouldFinishView. With false
     * it gets a plain message, and shouldFinishView is not used.
     */
    private fun showConnectionError(cancelable: Boolean, shouldFinishView: Boolean) {
        if (cancelable) {
            this.discoverPresenter.get()?.showAlert("general_alert_message_please_check_your_connection", shouldFinishView)
        } else {
            this.discoverPresenter.get()?.showMessage("general_alert_message_please_check_your_connection")
        }
    }

    private fun showSentRequestError(contact: TCObject) {
        this.discoverPresenter.get()?.restoreContact(contact)
    }

    @Synchronized
    private fun clearState() {
    }

    private fun showSentRequestSuccess(contact: TCObject) {
        this.discoverPresenter.get()?.onRequestSent(contact)
    }

    private fun showAcceptRequestError(contact: TCObject) {
        this.discoverPresenter.get()?.restoreContact(contact)
    }

    private fun showAcceptRequestSuccess(contact: TCObject) {
        this.discoverPresenter.get()?.onRequestAccepted(contact)
    }

    /**
     * A call from handleEvent passes cancelable = false, which leads to
     * showMessage("general_alert_message_something_wrong"). Connection errors pass true and become
     * alerts instead.
     */
    private fun showErrorMessage(message: String, cancelable: Boolean, shouldFinishView: Boolean) {
        if (cancelable) {
            this.discoverPresenter.get()?.showAlert(message, shouldFinishView)
        } else {
            this.discoverPresenter.get()?.showMessage(message)
        }
    }

    fun isDiscoverAvailable(): Boolean {
        return networkingRepository().isDiscoverAvailable()
    }

    fun destroy(lifecycle: Lifecycle) {
        unbindLifecycle(lifecycle)
        clearState()
        // A null token removes every pending callback and message. The call is skipped while
        // handler is null.
        handler?.removeCallbacksAndMessages(null)
    }

    fun unbindLifecycle(lifecycle: Lifecycle) {
        detachLifecycle(lifecycle)
    }

    fun register() {
        // Call setViewMode before register and keep the same mode until unregister. Otherwise
        // unregister removes the other callback kind and leaves this one registered.
        if (2 == viewMode) {
            networkingRepository().registerBadgeDiscoverCallback(this)
        } else {
            networkingRepository().registerDiscoverCallback(this)
        }
    }

    fun clearPresenter() {
        this.discoverPresenter.clear()
    }

    fun unregister() {
        if (2 == viewMode) {
            networkingRepository().unregisterBadgeDiscoverCallback(this)
        } else {
            networkingRepository().unregisterDiscoverCallback(this)
        }
    }

    fun loadContacts() {
        if (2 == viewMode) {
            networkingRepository().loadBadgeContacts(this)
        } else {
            networkingRepository().loadDiscoverContacts(this)
        }
    }

    fun handleContactAction(contact: TCObject) {
        // A missing status defaults to "", so it falls through to sendRequest. Only an exact
        // "pending" accepts, for example {status: "pending"} leads to acceptRequest.
        val status = contact.getString("status", "")
        if ("pending".equals(status)) {
            networkingRepository().acceptRequest(this, contact)
        } else {
            networkingRepository().sendRequest(this, contact)
        }
    }

    fun bindLifecycle(lifecycleOwner: LifecycleOwner) {
        attachLifecycle(lifecycleOwner)
    }

    fun refresh() {
        networkingRepository().refreshContacts(this)
    }

    fun setViewMode(mode: Int) {
        this.viewMode = mode
    }

    /**
     * Returns the repository's list for the current mode. Mode 2 gives badgeContacts(), while 1 or
     * any other value gives discoverContacts().
     */
    fun getContacts(): ArrayList<TCObject> {
        return if (2 == viewMode) {
            networkingRepository().badgeContacts()
        } else {
            networkingRepository().discoverContacts()
        }
    }

    fun attach(lifecycleOwner: LifecycleOwner, discoverPresenter: DiscoverPresenter) {
        // The presenter is stored before observing because LiveData can deliver its latest value
        // at once to an active owner, and handleEvent needs the presenter set.
        this.discoverPresenter = WeakReference<DiscoverPresenter>(discoverPresenter)
        bindLifecycle(lifecycleOwner)

        // The observer follows lifecycleOwner, so events are only handled while that owner is
        // active and it is removed when the owner is destroyed.
        events.observe(lifecycleOwner) {
                handleEvent(it)
        }
    }

    fun syncContacts() {
        if (2 == viewMode) {
            networkingRepository().syncBadgeContacts(this)
        } else {
            networkingRepository().syncDiscoverContacts(this)
        }
    }
}
