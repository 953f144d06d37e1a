package contracts

import androidx.lifecycle.MutableLiveData

import com.melvovio.app.utils.TCObject

/** The screen a DiscoverViewModel reports to. Texts are settings keys. */
interface DiscoverPresenter {
    fun showAlert(message: String, shouldFinishView: Boolean)
    fun showMessage(message: String)
    fun restoreContact(contact: TCObject)
    fun onRequestSent(contact: TCObject)
    fun onRequestAccepted(contact: TCObject)
}

/** What the networking repository reports into: results and errors go to events. */
interface ContactState {
    /**
     * Holds any type. Receivers tell outcomes apart by checking what arrived, such as a
     * ResultEvent.
     */
    val events: MutableLiveData<Any>
}

interface DiscoverState : ContactState {
    /** Number of contacts in the list of the current mode after each load */
    val count: MutableLiveData<Int>
    /** Contacts waiting for this user's answer (status "pending"), by event id */
    val pendingContacts: MutableLiveData<Map<String, List<TCObject>>>
    /** Contacts this user sent a request to (status "requested"), by event id */
    val requestedContacts: MutableLiveData<Map<String, List<TCObject>>>
}

/** A result of a repository action: code names the outcome, data carries its object. */
class ResultEvent(val code: String, val data: Any?)
