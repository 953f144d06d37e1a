package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventOpener;
import com.melvovio.app.utils.ImageLoader2;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import java.util.List;

/** One page-wide card per event (logo or initials, name, venue and dates); a tap opens the event. */
public class EventCardAdapter extends RecyclerView.Adapter<EventCardAdapter.CardHolder> {

    private final Activity activity;
    private final List<DataRow> events;

    public EventCardAdapter(Activity activity, List<DataRow> events) {
        this.activity = activity;
        this.events = events;
    }

    public static class CardHolder extends RecyclerView.ViewHolder {
        public CardHolder(View itemView) {
            super(itemView);
        }
    }

    /** Fills a card of layout screens_event_card with the event. */
    public static void bindCard(View card, DataRow event, String info) {
        ImageView logo = card.findViewById(R.id.screens_card_logo);
        TextView initial = card.findViewById(R.id.screens_card_initial);
        boolean hasLogo = event.has("eventlogo");
        logo.setVisibility(hasLogo ? View.VISIBLE : View.GONE);
        initial.setVisibility(hasLogo ? View.GONE : View.VISIBLE);
        if (hasLogo)
            ImageLoader2.loadImage(logo, event.getString("eventlogo"));
        else
            initial.setText(StringUtils.getInitials(event.getString("name", "")).toUpperCase());
        ((TextView) card.findViewById(R.id.screens_card_name)).setText(event.getString("name"));
        ((TextView) card.findViewById(R.id.screens_card_info)).setText(info);
    }

    /** "start - end", or the start alone for a one-day event. */
    public static String dates(DataRow event) {
        String from = event.getString("datefrom", "");
        String to = event.getString("dateto", from);
        return from.equals(to) ? from : from + " - " + to;
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.screens_event_card, parent, false));
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        final DataRow event = events.get(position);
        String venue = event.getString("address");
        bindCard(holder.itemView, event, venue == null ? dates(event) : venue + "\n" + dates(event));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventOpener.open(activity, event.getString("id"), true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return events.size();
    }
}
