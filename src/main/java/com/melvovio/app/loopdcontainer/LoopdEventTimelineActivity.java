/*
 * Shows the user's events as a timeline: events running today go into a horizontal card carousel,
 * and the rest go into a list where each event follows a month header. The events come from
 * EventOpener.loadEvents, and each one gets its venue's name attached under "address" before it is
 * sorted. The list adapter renders both kinds of row, and the search action filters the event rows
 * by name or address. Tapping an event row opens the splash screen for that event. A banner with a
 * store button appears when AppUpdateHelper reports an update.
 */
package com.melvovio.app.loopdcontainer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventOpener;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.ListAdapters;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.AppUpdateHelper;
import com.melvovio.app.utils.UserSession;
import com.melvovio.app.utils.UiUtils;
import com.melvovio.app.utils.ImageLoader2;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import adapters.EventCardAdapter;
import cz.intik.overflowindicator.OverflowPagerIndicator;
import database.Database;
import settings.AppSettings;
import snap.IndicatorSnapHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LoopdEventTimelineActivity extends BaseActivity {

    private EventListAdapter adapter;
    private ListView listView;

    /**
     * Today's date as a yyyyMMdd integer. Event dates with their dashes removed take the same
     * form, so comparing the integers orders them by date: 20240105 < 20240110.
     */
    private int todayDate;
    /**
     * The event key is copied from UserSession in onCreate and passed to EventOpener.loadEvents.
     */
    private String eventKey = null;

    private MenuItem searchMenuItem;

    /**
     * Mixed list: String month headers and DataRow events, in display order; getView and the click
     * handler tell them apart by type.
     */
    private List items = new ArrayList();
    /**
     * The current search matches, holding events only and no headers. While it is non-empty, click
     * positions are resolved against it instead of items.
     */
    private List filteredItems = new ArrayList();

    private TextView updateTextView;
    private LinearLayout updateBox;
    private Button updateButton;

    /**
     * Expects at least eight digits once dashes are removed (yyyy-MM-dd or yyyyMMdd); shorter or
     * non-numeric input makes substring or parseInt throw. The deprecated Date constructor takes
     * years after 1900 and zero-based months, hence the two offsets.
     */
    private Date parseDate(String eventDate) {
        String parsableString = eventDate.replace("-", "");
        int year = Integer.parseInt(parsableString.substring(0, 4));
        int month = Integer.parseInt(parsableString.substring(4, 6));
        int day = Integer.parseInt(parsableString.substring(6, 8));
        return new Date(year - 1900, month - 1, day);
    }

    /**
     * Pattern "EEE d" gives a short weekday and day of month, as in the "Tue 5" cells.
     */
    private String formatDayLabel(String eventDate) {
        return DateFormatter.format(parseDate(eventDate), "EEE d");
    }

    /**
     * The resulting label is both the header text and the key onCreate uses to avoid adding the
     * same header twice.
     */
    private String formatMonthLabel(String eventDate) {
        return DateFormatter.format(parseDate(eventDate), "MMMM yyyy");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The key is read and then cleared in the session, so only this launch of the screen uses
        // it.
        eventKey = UserSession.getInstance().getEventKey();
        reloadOnResume = true;
        UserSession.getInstance().clearEventKey();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loopd_events);
        UiUtils.setupDefaultActionBar(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        todayDate = Integer.parseInt(df.format(c.getTime()));

        List<DataRow> runningEvents = new ArrayList<DataRow>();

        List<DataRow> events = EventOpener.loadEvents(eventKey, true);
        for(DataRow event : events) {
            // The venue's name is stored on the event as "address", so the cells and the search
            // treat the venue name as the location.
            DataRow venue = Database.getRow("venues", "eventid", event.getString("id", ""));
            event.values.put("address", venue.getString("name", null));

            // Dashes are removed so the value compares directly with todayDate. A missing date
            // defaults to "0", which sorts before every real day.
            int eventFrom = Integer.parseInt(event.getString("datefrom", "0").replace("-", ""));
            int eventTo = Integer.parseInt(event.getString("dateto", "0").replace("-", ""));
            // Events running today go to the top carousel, the rest are grouped by month in the list
            if ((eventFrom <= todayDate) && (todayDate <= eventTo)) {
                runningEvents.add(event);
            } else {
                String month = formatMonthLabel(event.getString("datefrom"));
                // A header is added only the first time its month is seen. The grouping therefore
                // follows the order in which loadEvents returns the events.
                if(!items.contains(month))
                    items.add(month);

                items.add(event);
            }
        }

        listView = findViewById(R.id.listView);
        adapter = new EventListAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are Strings and fail the instanceof check below, so tapping them
                // does nothing.
                Object itemAtPosition = filteredItems.size() > 0 ? filteredItems.get(position) : items.get(position);
                if (itemAtPosition instanceof DataRow) {
                    DataRow event = (DataRow) itemAtPosition;
                    Intent splashIntent = new Intent(LoopdEventTimelineActivity.this, LoopdSplashActivity.class);
                    splashIntent.putExtra(LoopdSplashActivity.EXTRA_OPEN_EVENT, true);
                    splashIntent.putExtra("eventid", event.getString("id"));
                    // The chosen event id is stored in the session and also sent as the "eventid"
                    // extra to the splash screen.
                    UserSession.getInstance().setLastEventId(LoopdEventTimelineActivity.this, event.getString("id"));
                    startActivity(splashIntent);
                }

            }
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(new EventCardAdapter(this, runningEvents));

        OverflowPagerIndicator indicator = findViewById(R.id.view_pager_indicator);
        // The page indicator and the snap helper are attached only when there are two or more
        // cards; with zero or one card the indicator is hidden.
        if (runningEvents.size() > 1) {
            indicator.attachToRecyclerView(recyclerView);
            new IndicatorSnapHelper(indicator).attachToRecyclerView(recyclerView);
        } else {
            indicator.setVisibility(View.GONE);
        }

        updateTextView = findViewById(R.id.text_view_update_text);
        UiUtils.applyFont(updateTextView);
        updateTextView.setTextColor(AppSettings.getColor("textcolor"));
        updateTextView.setText(AppSettings.getString("update_app_label_update_available_android"));

        updateButton = findViewById(R.id.button_update_text);
        updateButton.setText(AppSettings.getString("update_app_action_update"));
        updateButton.setTextColor(AppSettings.getColor("textcolorButtons"));
        updateButton.setBackgroundColor(AppSettings.getColor("buttonBackgroundColor"));

        updateBox = findViewById(R.id.linear_update_box);

        // The update banner is shown only when an update is available; the button's listener is
        // set either way.
        if (AppUpdateHelper.isUpdateAvailable(this)) {
            updateBox.setVisibility(View.VISIBLE);
        } else {
            updateBox.setVisibility(View.GONE);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = view.getContext().getPackageName();
                // Open the store app, falling back to the web page when no store app is installed
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().
                inflate(R.menu.menu_search, menu);
        // The search item is kept in a field so the action view and the expand listener are tied
        // to this menu instance.
        searchMenuItem = menu.findItem(R.id.search);

        searchMenuItem.setIcon(UiUtils.tintDrawable(searchMenuItem.getIcon(), AppSettings.getColor("navigationColor")));
        // The flags keep the icon in the action bar and let it expand into the SearchView and
        // collapse back.
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchMenuItem.setVisible(true);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // The top section is hidden while search is open, so the filtered list gets the
                // screen, and is shown again on collapse.
                findViewById(R.id.top_part).setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                findViewById(R.id.top_part).setVisibility(View.VISIBLE);
                return true;
            }
        });
        // Both callbacks filter, so the list updates on every keystroke as well as on submit.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (adapter != null) {
                    adapter.filterItems(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null) {
                    adapter.filterItems(newText);
                }
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Renders event rows itself and passes the String header rows to the base adapter's getView.
     */
    private class EventListAdapter extends ListAdapters.BaseListAdapter {

        private List items;
        private LayoutInflater inflater;

        public EventListAdapter(Context context, List items) {
            super(context, items);
            this.items = items;
            inflater = getLayoutInflater();
        }

        /**
         * The list is refreshed by installing a new adapter over the given list, not by notifying
         * this one. The activity's adapter field still points to the first instance, which
         * filterItems keeps using.
         */
        public void updateItems(List newItems) {
            listView.setAdapter(null);
            listView.setAdapter(new EventListAdapter(getContext(), newItems));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The exact-class check means only DataRow instances get the event cell.
            Object item = items.get(position);
            if (item.getClass() == DataRow.class) {
                DataRow dataRow = (DataRow) item;
                // A new cell is inflated on every call, so visibility changes made to one row
                // never carry over to another.
                convertView = inflater.inflate(R.layout.cell_loopd_event_cell, parent, false);
                TextView title = convertView.findViewById(R.id.text);
                TextView location = convertView.findViewById(R.id.location);
                TextView startDate = convertView.findViewById(R.id.event_start_date);
                TextView endDate = convertView.findViewById(R.id.event_end_date);
                ImageView logo = convertView.findViewById(R.id.icon);
                TextView initial = convertView.findViewById(R.id.initial);
                title.setText(dataRow.getString("name"));
                // Without an address, the whole location wrapper is hidden, not only its text.
                if (dataRow.has("address")) {
                    location.setText(dataRow.getString("address"));
                } else {
                    convertView.findViewById(R.id.location_wrapper).setVisibility(View.GONE);
                }

                String dateFrom = dataRow.getString("datefrom", "");
                String dateTo = dataRow.getString("dateto", "");
                startDate.setText(formatDayLabel(dateFrom));
                // A single-day event, or one without an end date, shows only its start day.
                // Otherwise the end day is placed below a dash, for example "Tue 5" then "-" and "Thu 7".
                if (dateFrom.equals(dateTo) || dateTo.isEmpty())
                    endDate.setVisibility(View.GONE);
                else {
                    endDate.setText("-\n" + formatDayLabel(dateTo));
                }

                // A logo hides the initials; otherwise the logo is hidden and the name's
                // upper-cased initials are shown, but only when there are some.
                if (dataRow.has("eventlogo")) {
                    initial.setVisibility(View.GONE);
                    logo.setVisibility(View.VISIBLE);
                    ImageLoader2.loadImage(logo, dataRow.getString("eventlogo"));
                } else {
                    logo.setVisibility(View.GONE);
                    String initials = StringUtils.getInitials(dataRow.getString("name")).toUpperCase();
                    if(!StringUtils.isEmpty(initials)) {
                        initial.setVisibility(View.VISIBLE);
                        initial.setText(initials);
                        initial.setBackgroundResource(R.drawable.initial_bg_rounded_rectangle);
                    }
                }

                return convertView;
            }

            return super.getView(position, convertView, parent);
        }

        /**
         * Always filters the activity's full list, not this adapter's own list, so each query
         * starts from every event whatever is currently shown.
         */
        public void filterItems(String query) {
            filteredItems.clear();
            // An empty query restores the full list with its headers, and leaves filteredItems
            // empty, so clicks use items again.
            if (query.isEmpty()) {
                updateItems(LoopdEventTimelineActivity.this.items);
            } else {
                String lowerCase = query.toLowerCase();
                for (Object item : LoopdEventTimelineActivity.this.items) {
                    if (item instanceof DataRow) {
                        DataRow event = (DataRow) item;

                        // The match is a case-insensitive substring test on name or venue address;
                        // headers never match, and an event is added at most once.
                        if (((event.getString("name") != null && event.getString("name").toLowerCase().contains(lowerCase))
                                || (event.getString("address") != null && event.getString("address").toLowerCase().contains(lowerCase)))
                                && !filteredItems.contains(event)) {
                            filteredItems.add(event);
                        }
                    }

                    updateItems(filteredItems);
                }
            }
        }
    }
}
