/*
 * Robolectric tests of the Gallery screen, each started by open with two image URLs, an index,
 * optional captions, a module type and a share flag. One test follows a page from its image and
 * linked caption, through sharing, to close; during sharing the image reaches the cache only after
 * the chooser's result. The other test covers index clamping, share visibility and permission
 * results.
 */
package com.melvovio.app.modules;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.AppTestCase;
import com.melvovio.app.utils.ImageLoader2;
import com.melvovio.app.utils.UserSession;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import database.Database;
import downloads.FileDownloader;

/** Pages at the index with images and captions, share (download, chooser, file back), close. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest extends AppTestCase {

    private String url(String name) {
        return app.getString(R.string.base_api_url) + "images/" + name;
    }

    private Gallery open(int index, String messages, String moduleTypeId, boolean share) {
        // The trailing comma adds no third page: index 7 in the second test clamps to 1, the
        // second of the two pages.
        Intent intent = new Intent(app, Gallery.class).putExtra("urls", url("logo.png") + "," + url("splash.png") + ",")
                .putExtra("index", index).putExtra("share", share).putExtra("showClose", true).putExtra("moduleTypeId", moduleTypeId);
        if (messages != null) intent.putExtra("messages", messages);
        return Robolectric.buildActivity(Gallery.class, intent).setup().get();
    }

    /** The page with the caption ("" = the page without one). */
    private static View page(Gallery g, String caption) {
        // The loop stops only on a match, so the caption must be on one of the pager's child
        // pages; otherwise getChildAt runs past the last child and the lookup fails on null.
        ViewGroup pager = g.findViewById(R.id.ga);
        for (int i = 0; ; i++)
            if (((TextView) pager.getChildAt(i).findViewById(R.id.message)).getText().toString().equals(caption))
                return pager.getChildAt(i);
    }

    @Test
    public void pagesShowImagesAndCaptionsShareSendsImageAndCloseFinishes() throws Exception {
        Gallery g = open(1, "Logo;;See www.example.com", "", true);
        assertEquals(1, ((ViewPager) g.findViewById(R.id.ga)).getCurrentItem());
        View p = page(g, "See www.example.com");
        ImageView iv = p.findViewById(R.id.icon);
        // Polls until the image view holds a bitmap 16 pixels wide, the width the test expects of
        // the served image.
        waitFor(() -> iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 16);
        assertEquals(1, ((TextView) p.findViewById(R.id.message)).getUrls().length);

        p.findViewById(R.id.share).performClick();
        ShadowActivity sa = shadowOf(g);
        // The chooser is started some time after the click returns, so the test polls for the
        // started request.
        waitFor(() -> sa.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
        assertEquals(FileDownloader.REQUEST_SHARE, started.requestCode);
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("See www.example.com", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/splash.png"));
        File cached = new File(ImageLoader2.getCachePath(url("splash.png")));
        // Until the chooser answers, the shared image is not in the image cache; delivering
        // RESULT_OK is what leaves the file there.
        assertFalse(cached.exists());
        sa.receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(cached.exists());

        g.findViewById(R.id.close).performClick();
        assertTrue(g.isFinishing());
    }

    @Test
    public void indexClampsCaptionsMayBeFewerResolverHidesShareDenialStartsNothing() throws Exception {
        Gallery clamped = open(7, "Only one", null, false);
        assertEquals(1, ((ViewPager) clamped.findViewById(R.id.ga)).getCurrentItem());
        // With share false the menu is hidden; the second page has no caption because only one
        // caption was given.
        assertEquals(View.GONE, page(clamped, "").findViewById(R.id.menu).getVisibility());

        // A launcher row for event 1001 with module type 105, with that event made current, is
        // what makes share show for module type 105 but not for 999.
        ContentValues launcher = new ContentValues();
        launcher.put("eventid", "1001"); launcher.put("moduletypeid", "105");
        Database.insert("launchers", launcher);
        UserSession.getInstance().initEvent(app, "1001");
        Gallery g = open(0, null, "105", true);
        assertEquals(View.VISIBLE, page(g, "").findViewById(R.id.share).getVisibility());
        assertEquals(View.GONE, page(open(0, null, "999", true), "").findViewById(R.id.share).getVisibility());

        String[] perms = {"r", "w"};
        g.onRequestPermissionsResult(778, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        g.onRequestPermissionsResult(778, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shadowOf(g).peekNextStartedActivityForResult() != null);
        // The pause and main-looper idle give a second start time to appear, so the final
        // assertNull shows that the denied result started nothing.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(g).getNextStartedActivityForResult());
        assertNull(shadowOf(g).getNextStartedActivityForResult());
    }
}
