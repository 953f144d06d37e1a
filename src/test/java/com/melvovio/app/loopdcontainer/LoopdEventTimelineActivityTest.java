/*
 * Seeds six dated events with venues around today and checks how the timeline screen splits them.
 * Running events go to the carousel, and the rest go to a list grouped under month headers. Cell
 * date text, search by name or venue, and what a tap records and opens are checked too. d builds
 * every date relative to the current clock, so expected strings are computed the same way the seed
 * is, and the tests hold on any day.
 */
package com.melvovio.app.loopdcontainer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.AppTestCase;
import com.melvovio.app.utils.DataRow;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import database.Database;

/** Stored events split into today's carousel and a month-headed list; search; tap opens. */
public class LoopdEventTimelineActivityTest extends AppTestCase {
    private LoopdEventTimelineActivity activity;
    private ListView list;

    /** Today moved by day days (months 0), else that day of the month months away. */
    private static String d(int months, int day, String pattern) {
        Calendar c = Calendar.getInstance();
        if (months == 0) c.add(Calendar.DAY_OF_MONTH, day);
        else { c.set(Calendar.DAY_OF_MONTH, 1); c.add(Calendar.MONTH, months); c.set(Calendar.DAY_OF_MONTH, day); }
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    /**
     * Stores the event and a venue row keyed by its id; the venue name is what search matches
     * against.
     */
    private static void event(String id, String name, int months, int from, int to, String venue) {
        ContentValues v = new ContentValues(), ven = new ContentValues();
        v.put("id", id); v.put("name", name); v.put("datafromgeteventcall", "1");
        v.put("datefrom", d(months, from, "yyyy-MM-dd"));
        v.put("dateto", d(months, to, "yyyy-MM-dd"));
        ven.put("eventid", id); ven.put("name", venue);
        Database.insert("events", v);
        Database.insert("venues", ven);
    }

    @Before
    public void seed() {
        // Events 1 (yesterday to tomorrow) and 2 (today only) are running; 3 falls last month, 4
        // and 5 next month, and 6 two months out.
        event("1", "Alpha Summit", 0, -1, 1, "Harbor Hall");
        event("2", "Beta Forum", 0, 0, 0, "Main Hall");
        event("3", "Past Meetup", -1, 3, 4, "Old Hall");
        event("4", "Delta Days", 1, 3, 4, "Annex");
        event("5", "Echo Day", 1, 10, 10, "Annex");
        event("6", "Gamma Expo", 2, 5, 6, "Congress Hall");
        activity = Robolectric.buildActivity(LoopdEventTimelineActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.listView);
    }

    /**
     * Lists adapter items in order, naming rows by event name and bracketing anything else, such
     * as month headers, joined with "|".
     */
    private String shown() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            s.append(o instanceof DataRow ? ((DataRow) o).getString("name") : "[" + o + "]").append('|');
        }
        return s.toString();
    }

    private String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    @Test
    public void tapOnListedEventRecordsItAndOpensItsSplash() {
        // Position 3 in "[header]|Past Meetup|[header]|Delta Days|..." is Delta Days, id 4.
        list.performItemClick(null, 3, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoopdSplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(LoopdSplashActivity.EXTRA_OPEN_EVENT, false));
        assertEquals("4", next.getStringExtra("eventid"));
        // The tapped event becomes the "lasteventid" stored in the UserSession preferences.
        assertEquals("4", app.getSharedPreferences("UserSession", Context.MODE_PRIVATE).getString("lasteventid", null));
    }

    @Test
    public void runningEventsInCarouselOthersUnderMonthHeadersOneDayShowsOneDate() {
        RecyclerView carousel = activity.findViewById(R.id.recyclerView);
        // The carousel holds the two running events, and the list below leaves them out.
        assertEquals(2, carousel.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_pager_indicator).getVisibility());
        String m = "MMMM yyyy";
        assertEquals("[" + d(-1, 3, m) + "]|Past Meetup|[" + d(1, 3, m) + "]|Delta Days|Echo Day|[" + d(2, 5, m) + "]|Gamma Expo|", shown());

        // Position 3 is Delta Days, spanning days 3 to 4, so its end text is "-" on one line and
        // day 4 on the next. Position 4 is the one-day Echo Day, whose end date is hidden.
        View multi = list.getAdapter().getView(3, null, list), one = list.getAdapter().getView(4, null, list);
        assertEquals("-\n" + d(1, 4, "EEE d"), text(multi, R.id.event_end_date));
        assertEquals(d(1, 10, "EEE d"), text(one, R.id.event_start_date));
        assertEquals(View.GONE, one.findViewById(R.id.event_end_date).getVisibility());
    }

    @Test
    public void eventWithoutEndDateShowsOnlyItsStartDay() {
        ContentValues v = new ContentValues();
        // No dateto is put, so the row has an open end.
        v.put("id", "7"); v.put("name", "Open End"); v.put("datafromgeteventcall", "1"); v.put("datefrom", d(3, 2, "yyyy-MM-dd"));
        Database.insert("events", v);
        // The screen is rebuilt so it reads the row added after the seed.
        activity = Robolectric.buildActivity(LoopdEventTimelineActivity.class).setup().get();
        list = activity.findViewById(R.id.listView);
        assertTrue(shown().endsWith("|Open End|"));
        View cell = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(d(3, 2, "EEE d"), text(cell, R.id.event_start_date));
        assertEquals(View.GONE, cell.findViewById(R.id.event_end_date).getVisibility());
    }

    @Test
    public void searchMatchesNameOrVenueIgnoringCaseEmptyQueryRestoresHeadedList() {
        MenuItem item = activity.getToolbar().getMenu().findItem(R.id.search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        String all = shown();
        // "cONGRESS" matches the venue "Congress Hall" regardless of case. Results come without
        // headers, so position 0 is Gamma Expo, id 6.
        search.setQuery("cONGRESS", false);
        assertEquals("Gamma Expo|", shown());
        list.performItemClick(null, 0, 0);
        assertEquals("6", shadowOf(activity).getNextStartedActivity().getStringExtra("eventid"));
        search.setQuery("echo", false);
        assertEquals("Echo Day|", shown());
        search.setQuery("zzz", false);
        assertEquals("", shown());
        // An empty query brings back the full headed list, unchanged.
        search.setQuery("", false);
        assertEquals(all, shown());
    }
}
