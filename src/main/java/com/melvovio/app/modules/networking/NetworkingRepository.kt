/*
 * Keeps two contact lists for the current event, discover and badge, and mirrors each in
 * networkingcontacts rows keyed by eventid and mode. load fills a list from those rows and falls
 * back to sync when none are stored. sync replaces the list and its rows with the backend's
 * answer, then report posts the pending and requested subsets and the size to the LiveData of the
 * registered states and, when asked, of the calling state. answer posts a request or an accept and
 * writes the returned status into the contact's JSON and its stored row. Every LiveData write goes
 * through post, so the callbacks may run on any thread.
 */
package com.melvovio.app.modules.networking

import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper

import androidx.lifecycle.MutableLiveData

import com.melvovio.app.utils.ApiRequest
import com.melvovio.app.utils.DeviceUtils
import com.melvovio.app.utils.TCObject
import com.melvovio.app.utils.UserSession

import contracts.ContactState
import contracts.DiscoverState
import contracts.ResultEvent

import database.Database

import org.json.JSONArray
import org.json.JSONObject

/**
 * The networking contacts of the selected event: the discover list and the badge list, fetched
 * from the backend, stored in networkingcontacts and reported to the states that asked or that
 * registered for the list. Requests sent and accepted are answered with ResultEvents.
 */
class NetworkingRepository private constructor(private val context: Context) {

    /**
     * The accessors return this list itself, so callers see each later clear and refill.
     */
    private val discoverList = ArrayList<TCObject>()
    private val badgeList = ArrayList<TCObject>()
    /**
     * A set, so a state registered twice is reported to once; insertion order is the order of
     * reporting.
     */
    private val discoverCallbacks = LinkedHashSet<DiscoverState>()
    private val badgeCallbacks = LinkedHashSet<DiscoverState>()

    /**
     * True only after a load or sync left at least one discover contact.
     */
    fun isDiscoverAvailable(): Boolean = discoverList.isNotEmpty()

    fun discoverContacts(): ArrayList<TCObject> = discoverList

    fun badgeContacts(): ArrayList<TCObject> = badgeList

    fun registerDiscoverCallback(state: DiscoverState) { discoverCallbacks.add(state) }

    fun unregisterDiscoverCallback(state: DiscoverState) { discoverCallbacks.remove(state) }

    fun registerBadgeDiscoverCallback(state: DiscoverState) { badgeCallbacks.add(state) }

    fun unregisterBadgeDiscoverCallback(state: DiscoverState) { badgeCallbacks.remove(state) }

    /** Stored contacts are shown at once; with none stored the list is fetched. */
    fun loadDiscoverContacts(state: DiscoverState) = load(MODE_DISCOVER, state)

    fun loadBadgeContacts(state: DiscoverState) = load(MODE_BADGE, state)

    /**
     * reportToState true makes the given state hear the result even if it is not registered.
     */
    fun syncDiscoverContacts(state: DiscoverState) = sync(MODE_DISCOVER, state, true)

    fun syncBadgeContacts(state: DiscoverState) = sync(MODE_BADGE, state, true)

    /** Both lists are fetched; they go to the states registered for them, failures to this state. */
    fun refreshContacts(state: DiscoverState) {
        // The two fetches are independent. Their lists go only to registered states, while a
        // failure of either is posted to this state's events.
        sync(MODE_DISCOVER, state, false)
        sync(MODE_BADGE, state, false)
    }

    fun sendRequest(state: ContactState, contact: TCObject) = answer("networking/request", "ERROR_SENT_REQUEST", state, contact)

    fun acceptRequest(state: ContactState, contact: TCObject) = answer("networking/accept", "ERROR_ACCEPT_REQUEST", state, contact)

    /**
     * A null event id becomes an empty string in queries and request parameters.
     */
    private fun eventId(): String = UserSession.getInstance().getEventId() ?: ""

    private fun contactsOf(mode: String) = if (mode == MODE_BADGE) badgeList else discoverList

    private fun load(mode: String, state: DiscoverState) {
        val list = contactsOf(mode)
        list.clear()
        // Each stored row holds a contact's whole JSON; a row without json yields an empty
        // contact.
        for (row in Database.rawQuery("SELECT json FROM networkingcontacts WHERE eventid = ? AND mode = ?", eventId(), mode)) {
            list.add(TCObject(JSONObject(row.getString("json", "{}"))))
        }
        // Example: on a first visit no rows are stored, so the list is fetched and reported to the
        // state. Otherwise the stored rows are reported at once and nothing is fetched.
        if (list.isEmpty()) sync(mode, state, true) else report(mode, state)
    }

    private fun sync(mode: String, state: DiscoverState, reportToState: Boolean) {
        val path = if (mode == MODE_BADGE) "networking/badgecontacts" else "networking/discover"
        ApiRequest(context, path, ApiRequest.HttpMethod.GET)
            .addParam("eventid", eventId())
            .addParam("deviceid", DeviceUtils.getDeviceId(context))
            .setCallback(object : ApiRequest.ApiCallback() {
                override fun onSuccess(array: JSONArray?) {
                    val list = contactsOf(mode)
                    list.clear()
                    // The mode's old rows are deleted before the new ones are inserted, so
                    // together with the clear the table and the list hold the same contacts.
                    Database.delete("networkingcontacts", "eventid = ? AND mode = ?", eventId(), mode)
                    for (i in 0 until (array?.length() ?: 0)) {
                        // An entry that is not a JSON object is left out of both the list and the
                        // table.
                        val json = array!!.optJSONObject(i) ?: continue
                        list.add(TCObject(json))
                        store(mode, json)
                    }
                    report(mode, if (reportToState) state else null)
                }

                override fun onError(error: String?) {
                    super.onError(error)
                    val online = isOnline()
                    // A discover failure is always ERROR_UNKNOWN; only a badge failure tells
                    // offline apart. Example: a badge fetch failing with no connection posts
                    // ERROR_DISCOVER_CONTACT_FOR_BADGE_INTERNET_UNAVAILABLE.
                    val code = when {
                        mode != MODE_BADGE -> "ERROR_UNKNOWN"
                        online -> "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"
                        else -> "ERROR_DISCOVER_CONTACT_FOR_BADGE_INTERNET_UNAVAILABLE"
                    }
                    post(state.events, code)
                }
            }).execute()
    }

    /** The contact's new status is kept in the lists and the store before the state hears of it. */
    private fun answer(path: String, codePrefix: String, state: ContactState, contact: TCObject) {
        ApiRequest(context, path, ApiRequest.HttpMethod.POST)
            .addParam("eventid", eventId())
            .addParam("deviceid", DeviceUtils.getDeviceId(context))
            .addParam("contactid", contact.getString("id", ""))
            .setCallback(object : ApiRequest.ApiCallback() {
                override fun onSuccess(result: JSONObject) {
                    // The caller's contact is changed in place, so a list that holds the same
                    // object shows the new status without a reload.
                    contact.json.put("status", result.optString("status"))
                    val values = ContentValues()
                    values.put("json", contact.json.toString())
                    Database.update("networkingcontacts", values, "eventid = ? AND id = ?", eventId(), contact.getString("id", ""))
                    // Example: a successful send posts ERROR_SENT_REQUEST_SUCCESS, the prefix
                    // followed by _SUCCESS.
                    post(state.events, ResultEvent(codePrefix + "_SUCCESS", contact))
                }

                override fun onError(error: String?) {
                    super.onError(error)
                    // Connectivity is checked when the error arrives. Example: an accept failing
                    // offline posts ERROR_ACCEPT_REQUEST_INTERNET_UNAVAILABLE.
                    val reason = if (isOnline()) "_UNKNOWN" else "_INTERNET_UNAVAILABLE"
                    post(state.events, ResultEvent(codePrefix + reason, contact))
                }
            }).execute()
    }

    /**
     * One row per contact; the id column is empty when the JSON has no id.
     */
    private fun store(mode: String, json: JSONObject) {
        val values = ContentValues()
        values.put("eventid", eventId())
        values.put("mode", mode)
        values.put("id", json.optString("id"))
        values.put("json", json.toString())
        Database.insert("networkingcontacts", values)
    }

    /** The asking state and every state registered for the mode get the count and the open requests. */
    private fun report(mode: String, state: DiscoverState?) {
        val list = contactsOf(mode)
        // Each map has a single key, the current event id, mapped to the contacts with that
        // status.
        val pending = mapOf(eventId() to list.filter { it.getString("status", "") == "pending" })
        val requested = mapOf(eventId() to list.filter { it.getString("status", "") == "requested" })
        // The registered set is copied, so adding the asking state does not register it. A state
        // that is both registered and asking is posted to once.
        val states = LinkedHashSet<DiscoverState>(if (mode == MODE_BADGE) badgeCallbacks else discoverCallbacks)
        if (state != null) states.add(state)
        for (s in states) {
            post(s.pendingContacts, pending)
            post(s.requestedContacts, requested)
            // The count is posted last, after both subsets.
            post(s.count, list.size)
        }
    }

    private fun isOnline(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network activeNetworkInfo is null, which counts as offline.
        return manager.activeNetworkInfo?.isConnected == true
    }

    private fun <T> post(data: MutableLiveData<T>, value: T) {
        // On the main thread the value is set at once; from another thread it is queued with
        // postValue, and when several are queued before delivery only the last one arrives.
        if (Looper.myLooper() == Looper.getMainLooper()) data.value = value else data.postValue(value)
    }

    companion object {
        private const val MODE_DISCOVER = "discover"
        private const val MODE_BADGE = "badge"
        /**
         * Created on the first getInstance call and then kept for the life of the process.
         */
        private var instance: NetworkingRepository? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): NetworkingRepository {
            // Only the application context is kept, never an activity. The lock makes concurrent
            // first calls create a single instance.
            return instance ?: NetworkingRepository(context.applicationContext).also { instance = it }
        }
    }
}
