/*
 * Lists every topic of the event as a check box, fetched from the backend each time the view is
 * created, and sends each tap as a subscribe or unsubscribe request. The topics list is shared by
 * the load callback, the subscribe callback and the adapter. The subscribe callback writes the
 * backend's answer into the shown row and the topics table, forwards it to every
 * ActivityFeedFragment in the same fragment manager when notifyResult is set, and rebinds. On
 * failure the list is only rebound. Without notifyResult the screen has an options menu whose Next
 * item opens the activity feed.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.AppFragment;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.UrlBuilder;
import com.melvovio.app.utils.UserSession;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import database.Database;
import settings.AppSettings;

/**
 * Every topic of the event with a check box to subscribe or unsubscribe at the backend. Opened
 * from the feed (KEY_NOTIFY_RESULT) it passes each change to the feed's topic strip; opened from
 * the speaker list it offers Next to the feed.
 */
public class TopicSelectionFragment extends AppFragment {
    /**
     * Id that onOptionsItemSelected matches to recognise Next; the item exists only when the
     * options menu is enabled in onCreate.
     */
    private static final int NEXT_MENU_ID = 111;
    /**
     * Backing list of the adapter. loadTopics refills it in place and setSubscribed changes its
     * rows in place, so a rebind shows either change.
     */
    private final List<DataRow> topics = new ArrayList<>();
    private RecyclerView.Adapter<TopicViewHolder> adapter;
    /**
     * Read once in onCreate; it decides both whether Next is offered and whether subscription
     * changes are forwarded to the feed.
     */
    private boolean notifyResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No arguments, or no KEY_NOTIFY_RESULT key, counts as false, so the screen then shows
        // Next and forwards nothing.
        notifyResult = getArguments() != null && getArguments().getBoolean("KEY_NOTIFY_RESULT", false);
        // Enabling the options menu is what makes the fragment framework call onCreateOptionsMenu,
        // so Next appears only when results are not forwarded.
        setHasOptionsMenu(!notifyResult);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_topic_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.rv_topics);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TopicAdapter();
        list.setAdapter(adapter);
        // Loading starts after the adapter is set, so the load callback has an adapter to notify.
        loadTopics();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // SHOW_AS_ACTION_ALWAYS keeps Next on the bar instead of in the overflow menu.
        menu.add(0, NEXT_MENU_ID, 0, R.string.frag_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == NEXT_MENU_ID) {
            // The slide-in flag is true when there are no arguments or no EXTRA_SLIDE_IN key.
            Navigator.navigate(getActivity(), new Intent(), Navigator.ACTIVITY_FEED, AppSettings.getString("activityfeed_label_activity_feed"),
                    Navigator.ActivityType.ActivityChild, true, getArguments() == null || getArguments().getBoolean(EXTRA_SLIDE_IN, true));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * optString turns a missing id or name into an empty string, and a missing Subscribed becomes
     * "0", so such a topic shows unchecked.
     */
    private static DataRow toRow(JSONObject json) {
        DataRow row = new DataRow();
        row.values.put("id", json.optString("id"));
        row.values.put("name", json.optString("name"));
        row.values.put("Subscribed", json.optString("Subscribed", "0"));
        return row;
    }

    /**
     * Event id and device id go in the query string; each response replaces the whole list.
     */
    private void loadTopics() {
        String path = "activityfeed/topics?eventid=" + UserSession.getInstance().getEventId()
                + "&deviceid=" + DeviceUtils.getDeviceId(getContext());
        new ApiRequest(getContext(), UrlBuilder.build(path), ApiRequest.HttpMethod.GET)
                .setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    protected void onSuccess(JSONArray array) {
                        super.onSuccess(array);
                        // Clearing first makes a reload replace the rows instead of appending. A
                        // null array leaves the list empty.
                        topics.clear();
                        for (int i = 0; array != null && i < array.length(); i++) {
                            JSONObject topic = array.optJSONObject(i);
                            // Entries that are not JSON objects are skipped.
                            if (topic != null) topics.add(toRow(topic));
                        }
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }).execute();
    }

    /**
     * subscribe is the box's state after the tap; the request sends it as "1" or "0".
     */
    private void setSubscribed(final DataRow topic, final boolean subscribe) {
        new ApiRequest(getContext(), UrlBuilder.build("activityfeed/subscribe"), ApiRequest.HttpMethod.POST)
                .addParam("eventid", UserSession.getInstance().getEventId())
                .addParam("deviceid", DeviceUtils.getDeviceId(getContext()))
                .addParam("topicid", topic.getString("id"))
                .addParam("subscribe", subscribe ? "1" : "0")
                .setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    protected void onSuccess(JSONObject result) throws JSONException {
                        super.onSuccess(result);
                        DataRow change = toRow(result);
                        // The row the adapter shows takes the backend's value, not the tapped
                        // state, so the next rebind shows what the backend holds.
                        topic.values.put("Subscribed", change.getString("Subscribed"));
                        ContentValues values = new ContentValues();
                        values.put("Subscribed", change.getString("Subscribed"));
                        // The stored row is chosen by the id in the response together with the
                        // current event id.
                        Database.update("topics", values, "id = ? AND eventid = ?", change.getString("id"), UserSession.getInstance().getEventId());
                        // The row and the table are already updated; the rest needs the fragment
                        // attached, since getParentFragmentManager throws when it is not.
                        if (!isAdded()) return;
                        if (notifyResult) {
                            // Every ActivityFeedFragment in the same manager gets the change, not
                            // only the first.
                            for (Fragment fragment : getParentFragmentManager().getFragments()) {
                                if (fragment instanceof ActivityFeedFragment)
                                    ((ActivityFeedFragment) fragment).updateSubscription(change);
                            }
                        }
                        // Rebinding sets each box from its row's Subscribed value.
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(String errorString) {
                        super.onError(errorString);
                        // The box goes back to the stored state.
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }).execute();
    }

    /**
     * Holds the check box found once per item view, so binding needs no lookup.
     */
    private static class TopicViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkBox;

        TopicViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_topic);
        }
    }

    private class TopicAdapter extends RecyclerView.Adapter<TopicViewHolder> {
        @Override
        public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TopicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_topic_selection_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TopicViewHolder holder, int position) {
            // The row is captured so the click handler acts on the topic bound at this position.
            final DataRow topic = topics.get(position);
            holder.checkBox.setText(topic.getString("name"));
            // Only "1" checks the box; any other value leaves it unchecked.
            holder.checkBox.setChecked("1".equals(topic.getString("Subscribed")));
            // A click listener rather than a checked-change listener: setChecked while binding
            // fires no click, so only taps send requests.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check box toggles before onClick runs, so isChecked is the new state the
                    // user asked for.
                    setSubscribed(topic, ((CheckBox) v).isChecked());
                }
            });
        }

        @Override
        public int getItemCount() {
            // The item count follows the shared list, which both callbacks change.
            return topics.size();
        }
    }
}
