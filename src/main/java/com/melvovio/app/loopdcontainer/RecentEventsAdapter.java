package com.melvovio.app.loopdcontainer;

import android.app.Activity;
import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventOpener;
import com.melvovio.app.utils.UiUtils;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import java.util.List;

import adapters.EventCardAdapter;
import database.Database;

/**
 * The events opened before, as a horizontal row of cards. A tap opens the event; in edit mode each
 * card shows a delete badge that takes the event off the list and tells the listener.
 */
public class RecentEventsAdapter extends RecyclerView.Adapter<EventCardAdapter.CardHolder> {

    public interface Listener {
        void onDataChanged();
    }

    private final Activity activity;
    private final Listener listener;
    private List<DataRow> events;
    private boolean editMode;

    public RecentEventsAdapter(Activity activity, List<DataRow> events, Listener listener) {
        this.activity = activity;
        this.events = events;
        this.listener = listener;
    }

    public void setItems(List<DataRow> events) {
        this.events = events;
    }

    public void refreshItems() {
        notifyDataSetChanged();
    }

    public int getEventCount() {
        return events.size();
    }

    public int getLastItemPosition() {
        return events.size() - 1;
    }

    public void enterEditMode() {
        editMode = true;
        notifyDataSetChanged();
    }

    public void exitEditMode() {
        editMode = false;
        notifyDataSetChanged();
    }

    @Override
    public EventCardAdapter.CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.screens_event_card, parent, false);
        card.getLayoutParams().width = UiUtils.dpToPx(150);
        return new EventCardAdapter.CardHolder(card);
    }

    @Override
    public void onBindViewHolder(EventCardAdapter.CardHolder holder, int position) {
        final DataRow event = events.get(position);
        EventCardAdapter.bindCard(holder.itemView, event, EventCardAdapter.dates(event));
        View delete = holder.itemView.findViewById(R.id.screens_card_delete);
        delete.setVisibility(editMode ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event stays stored but is no longer counted as downloaded, which is what
                // the recent list shows.
                ContentValues values = new ContentValues();
                values.put("datafromgeteventcall", "0");
                Database.update("events", values, "id = ?", event.getString("id"));
                listener.onDataChanged();
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editMode)
                    EventOpener.open(activity, event.getString("id"), true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return events.size();
    }
}
