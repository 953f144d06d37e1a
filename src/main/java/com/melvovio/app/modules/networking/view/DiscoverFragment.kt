/*
 * Shows one list of networking contacts through DiscoverViewModel. The view mode from the
 * arguments picks the list, the fragment attaches itself as presenter, and each count change
 * copies the model's contacts into the adapter. A tap marks the contact busy and hands it to the
 * view model; restoreContact, onRequestSent and onRequestAccepted clear the mark and rebind.
 * onDestroyView undoes the setup before the view goes away.
 */
package com.melvovio.app.modules.networking.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melvovio.app.AppFragment
import com.melvovio.app.modules.networking.view.viewmodel.DiscoverViewModel
import com.melvovio.app.utils.StringUtils
import com.melvovio.app.utils.TCObject
import com.melvovio.app.views.AlertDialogHelper
import com.melvovio.app.views.MessageDialog
import com.melvovio.nhfsbleedingdisordersconference300000911.R

import contracts.DiscoverPresenter

import settings.AppSettings

/**
 * Networking contacts (argument "viewmode": 2 for the badge contacts, else discover) with one
 * button each: Accept for a pending request, Connect for anyone not yet asked.
 */
class DiscoverFragment : AppFragment(), DiscoverPresenter {

    private lateinit var viewModel: DiscoverViewModel
    private val contacts = ArrayList<TCObject>()
    /**
     * Contacts whose action is on its way; their buttons stay disabled until a presenter callback
     * removes them.
     */
    private val busy = HashSet<TCObject>()
    private val adapter = ContactAdapter()
    private var emptyView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frag_discover, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyView = view.findViewById(R.id.tv_discover_empty)
        val list = view.findViewById<RecyclerView>(R.id.rv_discover)!!
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        viewModel = ViewModelProvider(this).get(DiscoverViewModel::class.java)
        // With no arguments or no viewmode key, mode 1 is used.
        viewModel.setViewMode(arguments?.getInt("viewmode", 1) ?: 1)
        viewModel.attach(viewLifecycleOwner, this)
        // Only count is observed; each change reloads the whole shown list from getContacts.
        viewModel.count.observe(viewLifecycleOwner) { showContacts() }
        // Registration comes before loading, so results reported to registered states also reach
        // this screen.
        viewModel.register()
        viewModel.loadContacts()
    }

    override fun onDestroyView() {
        // Teardown runs in reverse order of setup, so the view model stops reporting before the
        // view and presenter are released.
        viewModel.unregister()
        viewModel.destroy(viewLifecycleOwner.lifecycle)
        viewModel.clearPresenter()
        emptyView = null
        super.onDestroyView()
    }

    private fun showContacts() {
        contacts.clear()
        contacts.addAll(viewModel.getContacts())
        // The empty text shows only when the copied list has no contacts.
        emptyView?.visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
    }

    /**
     * Rebinding after removal enables the button again unless the new status is requested or
     * accepted.
     */
    private fun done(contact: TCObject) {
        busy.remove(contact)
        adapter.notifyDataSetChanged()
    }

    override fun showAlert(message: String, shouldFinishView: Boolean) {
        // With no activity attached, the alert is not shown.
        val activity = activity ?: return
        // The button closes the dialog, and with shouldFinishView the screen as well.
        AlertDialogHelper.show(activity, true, "", AppSettings.getString(message), null,
            if (shouldFinishView) MessageDialog.OnButtonClickListener { _, _ -> activity.finish() } else null)
    }

    override fun showMessage(message: String) {
        Toast.makeText(context ?: return, AppSettings.getString(message), Toast.LENGTH_LONG).show()
    }

    /**
     * A failed action only clears the busy mark, so the contact's button returns to its former
     * state.
     */
    override fun restoreContact(contact: TCObject) = done(contact)

    override fun onRequestSent(contact: TCObject) = done(contact)

    override fun onRequestAccepted(contact: TCObject) = done(contact)

    private class ContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.tv_contact_name)!!
        val actionButton: Button = view.findViewById(R.id.bt_contact_action)!!
    }

    private inner class ContactAdapter : RecyclerView.Adapter<ContactViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ContactViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.frag_discover_item, parent, false))

        override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
            val contact = contacts[position]
            holder.nameView.text = StringUtils.joinNames(contact.getString("firstname", ""), contact.getString("lastname", ""))
            val status = contact.getString("status", "")
            // Each status has its own label; any other status, including none, shows Connect.
            holder.actionButton.setText(when (status) {
                "pending" -> R.string.frag_accept
                "requested" -> R.string.frag_requested
                "accepted" -> R.string.frag_connected
                else -> R.string.frag_connect
            })
            // A request on its way, or one already sent or accepted, leaves nothing to tap.
            holder.actionButton.isEnabled = contact !in busy && status != "requested" && status != "accepted"
            holder.actionButton.setOnClickListener {
                // The contact is marked busy and rebound before the view model is called, so a
                // second tap cannot send the action twice.
                busy.add(contact)
                notifyDataSetChanged()
                viewModel.handleContactAction(contact)
            }
        }

        /**
         * The count follows the copy made in showContacts, not the view model's list.
         */
        override fun getItemCount() = contacts.size
    }
}
