/*
 * Tests the UiUtils screen helpers under Robolectric by writing rows into the local Database,
 * opening DetailFragment inside FragmentHostActivity, calling a UiUtils method, and then reading
 * back the container's children, the action bar, started intents and database rows. The row and
 * meta helpers write the fixtures. open stores the activity in the shared host field, which title
 * and click read, so open must run first in each test. Native graphics mode makes Robolectric
 * render real pixels, so the getPixel checks on the toolbar logo, PathDrawer and RoundedImageView
 * see drawn colours.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.ActionBar;

import com.melvovio.app.*;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.views.*;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.*;

import database.Database;
import maps.MapData;
import settings.AppSettings;

/** The detail cells, action bar, loading bar and signature check of UiUtils, and its views. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiUtilsTest extends AppTestCase {

    /** A detail screen as Navigator hosts it: rows go into the container, below a splash loading bar. */
    public static class DetailFragment extends AppFragment {
        /**
         * Inflating splash with root as parent attaches its views to root ahead of the container,
         * so UiUtils finds both the loading-bar views (splash, loading_bar, splashloading) and
         * R.id.container from the fragment's root view.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
            LinearLayout root = new LinearLayout(getContext()), container = new LinearLayout(getContext());
            root.setOrientation(LinearLayout.VERTICAL);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setId(R.id.container);
            inflater.inflate(R.layout.splash, root);
            root.addView(container);
            return root;
        }
    }

    /**
     * Set by open(); title() and click() dereference it, so calling them before open() throws a
     * NullPointerException.
     */
    private FragmentHostActivity host;

    /**
     * The "clazz" extra names the fragment class; setup() drives the activity through create,
     * start and resume, so the fragment's view exists on return. The cast expects the host to
     * place the fragment in R.id.fragment_container.
     */
    private DetailFragment open() {
        Intent intent = new Intent(app, FragmentHostActivity.class).putExtra("clazz", DetailFragment.class.getName());
        host = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup().get();
        return (DetailFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * kv alternates column and value; an odd count makes kv[i + 1] throw
     * ArrayIndexOutOfBoundsException. A null value is stored as SQL NULL.
     */
    private static void row(String table, String... kv) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) values.put(kv[i], kv[i + 1]);
        Database.insert(table, values);
    }

    /**
     * id and metaId are both "m" + sort, so the sort order doubles as the id: sort "4" gives m4,
     * which the sync check looks for.
     */
    private static void meta(String parentId, String type, String name, String value, String sort) {
        row("metavalues", "id", "m" + sort, "metaId", "m" + sort, "parentType", "sponsor", "parentId", parentId, "type", type, "name", name, "value", value, "sortorder", sort);
    }

    /**
     * Gives one string per child: a Cell's title, a TextView's text, otherwise the class's simple
     * name (such as "LabeledCheckBox"), so a whole container can be compared as one list.
     */
    private static List<String> texts(ViewGroup container) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            texts.add(String.valueOf(v instanceof Cell ? ((Cell) v).titleView.getText() : v instanceof TextView ? ((TextView) v).getText() : v.getClass().getSimpleName()));
        }
        return texts;
    }

    private String title() {
        return String.valueOf(host.getSupportActionBar().getTitle());
    }

    /**
     * getNextStartedActivity removes the intent from Robolectric's queue and gives null when the
     * click started none.
     */
    private Intent click(ViewGroup container, int index) {
        container.getChildAt(index).performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void detailScreenBuildsCellsFromRowsAndActsOnThem() throws Exception {
        row("events", "id", "1001", "name", "Bleeding Disorders Conference");
        // Selecting the event before open() is what makes the bar title the event's name.
        UserSession.getInstance().selectEvent(app, "1001");
        row("sponsors", "id", "s1", "eventid", "1001");
        meta("s1", "header", null, "Contact", "9");
        meta("s1", "email", null, "info@example.org", "8");
        meta("s1", "url", "Brochure", "http://127.0.0.1/b.pdf", "7");
        meta("s1", "phone", null, "123", "6");
        meta("s1", "location", "Hall A", "Main Street 1", "5");
        meta("s1", "checkbox", "Newsletter", "0", "4");
        meta("s1", "image", null, "http://127.0.0.1/a.png", "3");
        row("registrantmetavalue", "registrantid", "r1", "name", "Diet?", "value", "Vegan", "sortorder", "1");
        DetailFragment fragment = open();
        assertEquals("Bleeding Disorders Conference", title());

        View root = fragment.getView();
        UiUtils.addMetaValues(fragment, "sponsor", "s1", root);
        UiUtils.addImageGalleryCell(fragment, "sponsor", "s1", root);
        UiUtils.addRegistrantAnswers(fragment, "r1", root);
        ViewGroup c = root.findViewById(R.id.container);
        // Cells follow sortorder from 9 down. url and location rows show their name, email and
        // phone rows their value; the image row gives no cell here, "Images" is the gallery cell
        // and the trailing LinearLayout holds the registrant answer.
        assertEquals(Arrays.asList("Contact", "info@example.org", "Brochure", "123", "Hall A", "LabeledCheckBox", "Images", "LinearLayout"), texts(c));
        assertTrue(c.getChildAt(1).getBackground() instanceof RippleDrawable);
        assertEquals("Vegan", ((TextView) c.getChildAt(7).findViewById(R.id.answer)).getText().toString());
        // The clicks run in order mail, document, call, address, and each of them adds one tracker
        // row, which the group_concat check lists; the gallery click at index 6 adds none for this
        // sponsor.
        assertEquals("mailto:info@example.org", click(c, 1).getDataString());
        // A url ending in .pdf opens with a PDF MIME type rather than as a plain link.
        assertEquals("application/pdf", click(c, 2).getType());
        assertEquals("tel:123", click(c, 3).getDataString());
        assertEquals("geo:0,0?q=Main Street 1", click(c, 4).getDataString());
        Intent gallery = click(c, 6);
        // The urls extra joins the image urls with a comma after each, hence the trailing comma.
        assertEquals(Gallery.class.getName() + " http://127.0.0.1/a.png,", gallery.getComponent().getClassName() + " " + gallery.getStringExtra("urls"));
        assertEquals("mail,opendocument,call,address", Database.rawQuery("SELECT group_concat(action) AS a FROM tracker WHERE type = 'sponsor' AND parentid = 's1'").get(0).getString("a"));

        // A tick is stored as this attendee's value and synced to the backend.
        c.getChildAt(5).performClick();
        // The tick writes a metavalues row whose parentId is this device's id, turning the field's
        // "0" into "1".
        String device = DeviceUtils.getDeviceId(app);
        assertEquals("1", Database.getRow("metavalues", "parentId", device).getString("value"));
        // The remote key joins the device id and the field's metaId m4; an IOException counts as
        // not synced yet.
        waitFor(() -> {
            try {
                return HttpHelper.get("metavalues", "eventid", "1001").contains("\"" + device + "|m4\":{");
            } catch (IOException e) {
                return false;
            }
        });

        // A one-element array, because the lambda can only capture effectively final locals.
        boolean[] tidied = {false};
        UiUtils.setupTidyUpButton(fragment, R.id.splash, R.drawable.icon_chat, "Tidy up", v -> tidied[0] = true);
        View tidy = root.findViewById(R.id.splash), bar = root.findViewById(R.id.loading_bar);
        TextView text = root.findViewById(R.id.splashloading);
        // performClick returns true only when a click listener is set, and it runs before
        // tidied[0] is read.
        assertTrue(tidy.getBackground() instanceof ShapeDrawable && "Tidy up".equals(tidy.getContentDescription()) && tidy.performClick() && tidied[0]);
        UiUtils.showLoading(host, "Loading", Color.RED);
        // A text with a colour shows the bar and text but keeps the progress spinner gone.
        assertTrue(bar.getVisibility() == View.VISIBLE && "Loading".equals(text.getText().toString()) && root.findViewById(R.id.splashloadingprogress).getVisibility() == View.GONE);
        UiUtils.hideLoadingBar(host);
        // A null text hides the view instead of clearing it.
        UiUtils.setTextOrHide(R.id.splashloading, null, root);
        assertTrue(bar.getVisibility() == View.GONE && text.getVisibility() == View.GONE);
    }

    @Test
    public void hiddenTypesFieldsAndEmptyActionRowsAreSkipped() {
        row("sponsors", "id", "s1", "eventid", "1001");
        row("launchers", "id", "L1", "eventid", "1001", "type", "sponsor");
        String[][] rows = {{"text", null, "Shown"}, {"image", null, "http://127.0.0.1/i.png"}, {"barcode", null, "123"}, {"hidden", null, "secret"},
                {"text", "Keywords", "kw"}, {"text", "color", "#ffffff"}, {"text", "Hidden here", "h"}, {"text", "Hidden elsewhere", "o"}, {"fax", null, ""}};
        // 9 - i gives sort orders 9 down to 1, so the rows are m9 ("Shown") down to m1 (fax);
        // "Hidden here" is m3 and "Hidden elsewhere" m2.
        for (int i = 0; i < rows.length; i++) meta("s1", rows[i][0], rows[i][1], rows[i][2], String.valueOf(9 - i));
        // m3 is hidden by launcher L1, whose type matches the sponsor; the m2 setting names L2,
        // which has no launcher row.
        row("fieldsettings", "metaid", "m3", "launcherid", "L1", "show", "0");
        row("fieldsettings", "metaid", "m2", "launcherid", "L2", "show", "0");
        DetailFragment fragment = open();
        ViewGroup c = fragment.getView().findViewById(R.id.container);
        UiUtils.addMetaValues(fragment, "sponsor", "s1", fragment.getView());
        // Only m9, m2 (its value "o") and the empty fax m1 remain: the image, barcode and hidden
        // types, the Keywords and color fields and m3 are left out.
        assertEquals(Arrays.asList("Shown", "o", ""), texts(c));

        // Action rows leave out rows without text; a header becomes a separator.
        c.removeAllViews();
        meta("a1", "header", null, "Links", "3");
        meta("a1", "url", "Site", "http://example.org", "2");
        meta("a1", "fax", null, "", "1");
        // Unlike addMetaValues above, which kept the empty fax row as "", this drops it.
        UiUtils.addActionRows(fragment, "metavalues", "parentId", "a1", fragment.getView(), true);
        assertEquals(Arrays.asList("Links", "Site"), texts(c));
    }

    @Test
    public void checkBoxUpdatesTheDevicesRowOrInsertsOne() {
        String device = DeviceUtils.getDeviceId(app);
        // Each device holds its own attendee answer to the same field m1; only this device's row
        // may change.
        for (String parent : new String[]{device, "other"})
            row("metavalues", "metaId", "m1", "parentType", "attendees", "parentId", parent, "name", "It's fine", "value", "1");
        meta("s1", "checkbox", "It's fine", "1", "1");
        meta("s1", "checkbox", "Newsletter", "0", "2");
        ViewGroup c = open().getView().findViewById(R.id.container);
        // Ordered by sortorder, so child 0 is m1 ("It's fine") and child 1 is m2.
        for (DataRow field : Database.query("metavalues", "parentType", "sponsor", "sortorder")) UiUtils.addCheckBox(c, field, "1001");
        CompoundButton box = c.getChildAt(0).findViewById(R.id.checkbox);
        assertTrue(box.isChecked());
        // Still two attendee rows: adding the cells writes nothing.
        assertEquals(2, Database.countRows("metavalues", "parentType", "attendees"));

        c.getChildAt(0).performClick();
        c.getChildAt(1).performClick();
        assertFalse(box.isChecked());
        // Worked order: parentId = 'other' is 0 for this device and 1 for "other", so this
        // device's rows come first, by name, "It's fine" before "Newsletter". The first click
        // updated the existing m1 row to 0 despite the apostrophe in its name, the second inserted
        // an m2 row with 1, and the other device's row keeps 1.
        assertEquals("m1 It's fine 0,m2 Newsletter 1,m1 It's fine 1", Database.rawQuery("SELECT group_concat(metaId || ' ' || name || ' ' || value) AS a FROM "
                + "(SELECT * FROM metavalues WHERE parentType = 'attendees' ORDER BY parentId = 'other', name)").get(0).getString("a"));
    }

    @Test
    public void barTitleFallsBackToAppThenAppNameAndShowsTitleOrLogo() throws Exception {
        row("events", "id", "1001");
        row("app", "id", AppConfig2.appId, "name", "Conference App");
        UserSession.getInstance().selectEvent(app, "1001");
        open();
        // The event row has no name, so the title falls back to the app row's name.
        assertEquals("Conference App", title());
        Database.delete("app", null);
        UiUtils.setupDefaultActionBar(host);
        assertEquals(app.getString(R.string.app_name), title());

        UiUtils.setupActionBar(host, "Agenda", true);
        ActionBar bar = host.getSupportActionBar();
        int flags = ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
        // Masking with flags keeps only the up and title bits; the title is set on both the bar
        // and the activity.
        assertEquals("Agenda|Agenda|" + flags, title() + "|" + host.getTitle() + "|" + (bar.getDisplayOptions() & flags));
        assertTrue(host.getToolbar().getBackground() instanceof BitmapDrawable);

        // With a title image configured, the logo replaces the title once it has loaded.
        Field field = AppSettings.class.getDeclaredField("values");
        field.setAccessible(true);
        @SuppressWarnings("unchecked") Map<String, String> settings = (Map<String, String>) field.get(null);
        settings.put("navbarTitleImage", app.getString(R.string.base_api_url) + "images/titlelogo.png");
        try {
            UiUtils.setupDefaultActionBar(host);
            // Clearing the show-title bit marks that the logo has loaded and replaced the title.
            waitFor(() -> (bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) == 0);
        } finally {
            settings.remove("navbarTitleImage");
        }
        assertEquals(1, host.getErrorHandler().size());
        Bitmap logo = ((BitmapDrawable) host.getToolbar().getBackground()).getBitmap();
        // The logo is stretched to the full display width.
        assertEquals(host.getWindowManager().getDefaultDisplay().getWidth(), logo.getWidth());
        assertEquals(0xFFE91E63, logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2));

        // A logo of bar height and 272 px wide, footer spot opaque, at the default margin: the small
        // layout would scale it to 272 - (2 * 10 + 250) = 2 px wide and 0 high; it is drawn at bar height.
        TypedValue size = new TypedValue();
        host.getTheme().resolveAttribute(android.R.attr.actionBarSize, size, true);
        // actionBarSize resolved to pixels, so the bitmap is exactly one bar tall.
        Bitmap narrow = Bitmap.createBitmap(272, TypedValue.complexToDimensionPixelSize(size.data, app.getResources().getDisplayMetrics()), Bitmap.Config.ARGB_8888);
        narrow.eraseColor(Color.BLUE);
        UiUtils.applyActionBarImage(host, 10, new BitmapDrawable(app.getResources(), narrow), false);
        logo = ((BitmapDrawable) host.getToolbar().getBackground()).getBitmap();
        assertEquals(Color.BLUE, logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2));
    }

    @Test
    public void signatureCheckPassesWhenOneOfFiveHashesIsTheAppsSignature() throws Exception {
        // The app's signature is replaced before onCreate runs again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("3082010a0282010100c0ffee")};
        app.onCreate();
        // "SHA" names SHA-1 in Java; Base64.DEFAULT ends with a newline, which trim removes so the
        // string can match the list entry.
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(TCApplication.getSignatures()[0].toByteArray());
        String own = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
        // Returns (the failing paths end the process, so they are not run here).
        UiUtils.verifySignatures(new String[]{"QUFBQQ==", "QkJCQg==", own, "Q0NDQw==", "RERERA=="});
    }

    @Test
    public void pathDrawerDrawsTheSelectedPathAndRoundedImageViewItsShape() {
        PathDrawer drawer = new PathDrawer(app, null);
        Matrix matrix = new Matrix();
        matrix.setScale(3, 3);
        matrix.postTranslate(10, 10);
        // Screen position is point / 2 * 3 + 10: the initial scale divides, then the matrix scales
        // and shifts.
        drawer.setinitScale(2);
        drawer.setMatrix(matrix);
        List<MapData.Point> points = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            points.add(new MapData.Point());
            // i / 2 pairs the points: p1 and p2 each get two points, at x 100 and 200, with y
            // alternating 100 and 200.
            points.get(i).name = "p" + (1 + i / 2);
            points.get(i).x = 100 + 100 * (i / 2);
            points.get(i).y = 100 + 100 * (i % 2);
        }
        // Only the p1 path, the vertical segment at x 100, is selected.
        drawer.setPathData(points, "p1");
        drawer.layout(0, 0, 400, 400);
        Bitmap out = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        drawer.draw(new Canvas(out));
        // 100 / 2 * 3 + 10: p1 runs from (160, 160) to (160, 310); p2 at x 310 is not drawn.
        assertEquals(Color.BLACK, out.getPixel(160, 235));
        assertEquals(0, out.getPixel(310, 235));

        RoundedImageView round = new RoundedImageView(app);
        Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        round.setImageBitmap(red);
        int exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        round.measure(exactly, exactly);
        // The view is laid out 2 px taller than the square bitmap, so the rows near the top can
        // tell the icon types apart.
        round.layout(0, 0, 100, 102);
        for (int type : new int[]{1, 3}) {
            round.setIconType(type);
            out = Bitmap.createBitmap(100, 102, Bitmap.Config.ARGB_8888);
            round.draw(new Canvas(out));
            assertEquals(Color.RED, out.getPixel(50, 50));
            // Type 1 leaves the top-centre pixel clear and type 3 paints it, while both leave the
            // corner at (1, 1) clear.
            assertEquals(type == 1 ? 0 : Color.RED, out.getPixel(50, 2));
            assertEquals(0, out.getPixel(1, 1));
        }
        // Not told exactly: the image's own size, the same on every pass.
        int atMost = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST);
        round.measure(atMost, atMost);
        round.measure(atMost, atMost);
        // The expected height 102 is the earlier layout height, not the bitmap's 100.
        assertEquals("100x102", round.getMeasuredWidth() + "x" + round.getMeasuredHeight());
    }
}
