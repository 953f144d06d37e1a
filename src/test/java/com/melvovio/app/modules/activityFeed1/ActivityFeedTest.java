/*
 * Robolectric tests of the activity feed, topic selection and the speaker follow grid, each hosted
 * in FragmentHostActivity from the intent that Navigator.navigate starts for a throwaway caller.
 * start seeds an event row, makes it the session's event and only creates and starts the host, so
 * a test can inspect the first content fragment before finishing the lifecycle; open runs the
 * whole sequence. The item helpers force a layout pass before reading RecyclerView rows, and the
 * wait helpers poll for post counts or for the topic task, because loads finish after the calling
 * code returns.
 */
package com.melvovio.app.modules.activityFeed1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.AppTestCase;
import com.melvovio.app.FragmentHostActivity;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.UserSession;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicBoolean;

import database.Database;

/** Activity feed, topics and follow speakers: each screen in the Navigator host, intent as Navigator.navigate builds it. */
public class ActivityFeedTest extends AppTestCase {
    /**
     * Set by start and read by every view and fragment lookup, so start or open must run first.
     */
    private FragmentHostActivity host;

    /**
     * Reads the varargs as key then value, e.g. ("id", "s9", "eventid", "1001") gives two columns;
     * an odd count throws on kv[i + 1].
     */
    private static void insert(String table, String... kv) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) values.put(kv[i], kv[i + 1]);
        Database.insert(table, values);
    }

    private static Intent navigate(String fragment) {
        // A bare activity exists only to call navigate on; the intent it started is what the host
        // is built from.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Navigator.navigate(caller, new Intent(), fragment, "Screen", Navigator.ActivityType.ActivityChild, true, true);
        return shadowOf(caller).getNextStartedActivity();
    }

    private ActivityController<FragmentHostActivity> start(String eventId, String fragment) {
        // The event row is inserted before initEvent so it exists when the session is set to that
        // event.
        insert("events", "id", eventId, "launcherview", "list");
        UserSession.getInstance().initEvent(app, eventId);
        ActivityController<FragmentHostActivity> controller = Robolectric.buildActivity(FragmentHostActivity.class, navigate(fragment));
        // Stops after start and leaves postCreate, resume and visible to the caller, so the first
        // content can be checked before the feed resumes.
        host = controller.create().start().get();
        return controller;
    }

    private void open(String eventId, String fragment) {
        start(eventId, fragment).postCreate(null).resume().visible();
    }

    /** The feed placed its first content with the current filters. */
    private void assertFirstContent(boolean social) {
        // The first content has no topic id, has speaker posts on, and has both social flags
        // matching the event's setting.
        assertTrue(content() instanceof TopicContentFragment);
        assertNull(content().getArguments().getString("id"));
        assertTrue(content().getArguments().getBoolean("speaker"));
        assertEquals(social, content().getArguments().getBoolean("twitter"));
        assertEquals(social, content().getArguments().getBoolean("facebook"));
    }

    private Fragment content() {
        return host.getSupportFragmentManager().findFragmentById(R.id.fl_view);
    }

    private RecyclerView list(int id) {
        return host.findViewById(id);
    }

    /** The list's item view at the position, after a layout pass. */
    private static View item(RecyclerView list, int position) {
        // An exact 2000 by 3000 pixel measure and layout makes the layout manager attach rows; a
        // position whose view falls outside that area still gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 3000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) item(list, position).findViewById(id)).getText().toString();
    }

    private void waitForPosts(int count) throws InterruptedException {
        // Requires a content fragment with a view whose post list holds exactly count items, so a
        // fragment replaced after a filter or topic change is also awaited.
        waitFor(() -> content() instanceof TopicContentFragment && content().getView() != null
                && list(R.id.rv_topic_posts).getAdapter().getItemCount() == count);
    }

    /** Waits until the topic load task (AsyncTask's serial executor) has delivered. */
    private static void waitForTopicTask() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after the
        // topic task queued before it has done its background work; idling the main looper then
        // delivers that task's result.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void feedShowsFirstContentTopicStripAndPosts() throws Exception {
        ActivityController<FragmentHostActivity> controller = start("1001", Navigator.ACTIVITY_FEED);
        assertFirstContent(true);
        controller.postCreate(null).resume().visible();
        waitForPosts(6);
        waitFor(() -> list(R.id.rv_topic).getVisibility() == View.VISIBLE);
        RecyclerView strip = list(R.id.rv_topic);
        // The strip shows the general entry, each subscribed topic, then the entry that opens
        // topic selection.
        assertEquals(3, strip.getAdapter().getItemCount());
        assertEquals("Activity feed", text(strip, 0, R.id.tv_text));
        assertEquals("Research", text(strip, 1, R.id.tv_text));
        assertEquals("Select topics", text(strip, 2, R.id.tv_text));
        // Back from a screen that the feed opened: the posts are still there.
        controller.pause().stop().restart().start().resume();
        waitForPosts(6);
    }

    @Test
    public void topicTapShowsItsPostsAndSubscriptionChangesFollowTheStrip() throws Exception {
        open("1001", Navigator.ACTIVITY_FEED);
        waitFor(() -> list(R.id.rv_topic).getVisibility() == View.VISIBLE);
        RecyclerView strip = list(R.id.rv_topic);
        // Item 1 is Research with id t1: it has two posts, and its topic page has no Twitter
        // toggle and no Facebook posts.
        item(strip, 1).performClick();
        waitForPosts(2);
        assertEquals("t1", content().getArguments().getString("id"));
        assertEquals(View.GONE, host.findViewById(R.id.toggle_twitter).getVisibility());
        assertFalse(content().getArguments().getBoolean("facebook"));

        item(strip, 2).performClick();
        waitFor(() -> content() instanceof TopicSelectionFragment && list(R.id.rv_topics).getAdapter().getItemCount() == 3);
        // Tapping the second listed topic subscribes it, so it joins the strip before the
        // selection entry; tapping the first then unsubscribes t1, leaving three entries and
        // storing Subscribed 0.
        item(list(R.id.rv_topics), 1).performClick();
        waitFor(() -> strip.getAdapter().getItemCount() == 4);
        assertEquals("Family support", text(strip, 2, R.id.tv_text));
        assertEquals("Select topics", text(strip, 3, R.id.tv_text));
        item(list(R.id.rv_topics), 0).performClick();
        waitFor(() -> strip.getAdapter().getItemCount() == 3);
        assertEquals("Family support", text(strip, 1, R.id.tv_text));
        assertEquals("0", Database.getRow("topics", "id", "t1").getString("Subscribed"));
    }

    @Test
    public void topicStripHiddenWhenTheEventHasNoTopics() throws Exception {
        open("1002", Navigator.ACTIVITY_FEED);
        // The strip is checked only after the topic task has delivered, so GONE reflects that no
        // topics were found.
        waitForTopicTask();
        assertEquals(View.GONE, list(R.id.rv_topic).getVisibility());
    }

    @Test
    public void filterPanelTogglesFiltersAndSocialFeedsCanBeOff() throws Exception {
        // disable_socialfeeds set to 1 for the event turns both social flags off in the first
        // content and hides the Twitter toggle.
        insert("activityfeedsettings", "eventid", "1001", "disable_socialfeeds", "1");
        ActivityController<FragmentHostActivity> controller = start("1001", Navigator.ACTIVITY_FEED);
        assertFirstContent(false);
        controller.postCreate(null).resume().visible();
        assertEquals(View.GONE, host.findViewById(R.id.toggle_twitter).getVisibility());
        waitFor(() -> list(R.id.rv_topic).getVisibility() == View.VISIBLE);
        item(list(R.id.rv_topic), 1).performClick();
        waitForPosts(2);
        ActivityFeedFragment feed = (ActivityFeedFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The speaker icon's alpha marks the filter, 1.0 on and 0.2 off; turning it off drops
        // Research from two posts to one, and turning it on again restores two.
        feed.toggleFilterPanel();
        assertEquals(View.VISIBLE, host.findViewById(R.id.view_filter).getVisibility());
        View speaker = host.findViewById(R.id.iv_speaker);
        assertEquals(1.0f, speaker.getAlpha(), 0);
        speaker.performClick();
        assertEquals(0.2f, speaker.getAlpha(), 0);
        waitForPosts(1);
        speaker.performClick();
        assertEquals(1.0f, speaker.getAlpha(), 0);
        waitForPosts(2);
        host.findViewById(R.id.view_filter).performClick();
        assertEquals(View.GONE, host.findViewById(R.id.view_filter).getVisibility());

        // The general topic keeps the event's social feeds off.
        item(list(R.id.rv_topic), 0).performClick();
        // The test waits on the argument id because the general topic's content replaces the
        // Research content only after the click.
        waitFor(() -> TopicRepository.TOPIC_ID_GENERAL.equals(content().getArguments().getString("id")));
        assertEquals(View.GONE, host.findViewById(R.id.toggle_twitter).getVisibility());
        assertFalse(content().getArguments().getBoolean("twitter"));
    }

    @Test
    public void speakerGridFollowsAtTheBackend() throws Exception {
        open("1001", SpeakerListFragment.class.getName());
        RecyclerView grid = list(R.id.rv_speaker);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(3, grid.getAdapter().getItemCount());
        // Event 1001 has three speakers in a two-column grid: the first has a picture and a
        // position, and the second shows initials and is already followed.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(View.VISIBLE, item(grid, 0).findViewById(R.id.iv_profile_picture).getVisibility());
        assertEquals("Hematologist, City Hospital", text(grid, 0, R.id.tv_position));
        assertEquals("JS", text(grid, 1, R.id.tv_initial));
        assertEquals("Unfollow", text(grid, 1, R.id.tv_status));
        assertEquals("Follow", text(grid, 0, R.id.tv_status));
        // Following flips the label once the change completes and stores Following 1 for s1.
        item(grid, 0).findViewById(R.id.tv_status).performClick();
        waitFor(() -> "Unfollow".equals(text(grid, 0, R.id.tv_status)));
        assertEquals("1", Database.getRow("speakers", "id", "s1").getString("Following"));
    }

    @Test
    public void failedFollowLeavesTheRow() throws Exception {
        // s9 is seeded only into the local table; the test expects following it to fail and to log
        // the failure.
        insert("speakers", "id", "s9", "eventid", "1001", "firstname", "Zoe", "name", "Zed", "Following", "0");
        open("1001", SpeakerListFragment.class.getName());
        RecyclerView grid = list(R.id.rv_speaker);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 4);
        item(grid, 3).findViewById(R.id.tv_status).performClick();
        // The failure is detected through its log line; idling the main looper then runs any
        // pending UI update before the row is checked.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Follow change failed")));
        ShadowLooper.idleMainLooper();
        assertEquals("Follow", text(grid, 3, R.id.tv_status));
        assertEquals("0", Database.getRow("speakers", "id", "s9").getString("Following"));
    }

    @Test
    public void nextOpensTopicSelectionWhenTopicsExistElseTheFeed() throws Exception {
        // With a local topic for 1001, next opens topic selection; 111 is the menu item id the
        // test clicks as next.
        insert("topics", "id", "t1", "eventid", "1001", "name", "Research");
        open("1001", SpeakerListFragment.class.getName());
        shadowOf(host).clickMenuItem(111);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(FragmentHostActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Navigator.SELECT_TOPICS, next.getStringExtra("clazz"));
        assertEquals("Select topics", next.getStringExtra("title"));

        // Event 1002 has no topics, so next goes straight to the feed.
        open("1002", SpeakerListFragment.class.getName());
        shadowOf(host).clickMenuItem(111);
        assertEquals(Navigator.ACTIVITY_FEED, shadowOf(host).getNextStartedActivity().getStringExtra("clazz"));
    }
}
