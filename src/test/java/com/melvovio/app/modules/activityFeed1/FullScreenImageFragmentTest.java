/*
 * Robolectric tests of FullScreenImageFragment in FragmentHostActivity, opened from the intent
 * Navigator.navigate starts, with name, image and profile URLs as extras. They check the hidden
 * action bar, the shown name, the choice between avatar and initials, both images loading,
 * closing, and that an empty image URL finishes the host.
 */
package com.melvovio.app.modules.activityFeed1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.AppTestCase;
import com.melvovio.app.FragmentHostActivity;
import com.melvovio.app.utils.Navigator;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The full-screen image in the Navigator host: bar hidden, avatar or initials, name, image. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullScreenImageFragmentTest extends AppTestCase {

    private FragmentHostActivity open(String first, String last, String image, String profile) {
        // The caller is only created; it just has to start the host intent, which is read back
        // from its shadow.
        Activity caller = Robolectric.buildActivity(Activity.class).create().get();
        Intent intent = new Intent().putExtra("KEY_FIRST_NAME", first).putExtra("KEY_LAST_NAME", last)
                .putExtra("KEY_IMAGE_URL", image).putExtra("KEY_PROFILE_URL", profile);
        Navigator.navigate(caller, intent, FullScreenImageFragment.class.getName(), "", Navigator.ActivityType.ActivityChild, true, false);
        return Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    private static boolean loaded(ImageView v) {
        // Images from the base API URL are expected to decode 16 pixels wide, so that width marks
        // a downloaded bitmap rather than any other drawable.
        return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 16;
    }

    @Test
    public void showsAvatarNameAndImageAndCloseFinishes() throws Exception {
        String base = app.getString(R.string.base_api_url) + "images/";
        FragmentHostActivity host = open("Maria", "Lopez", base + "post.png", base + "speaker.png");
        assertFalse(host.getSupportActionBar().isShowing());
        assertEquals("Maria Lopez", ((TextView) host.findViewById(R.id.tv_name)).getText().toString());
        // When a profile URL is given, the initials view is hidden.
        assertEquals(View.GONE, host.findViewById(R.id.tv_initial).getVisibility());
        ImageView image = host.findViewById(R.id.iv_image), avatar = host.findViewById(R.id.iv_profile_picture);
        waitFor(() -> loaded(image) && loaded(avatar));
        host.findViewById(R.id.iv_close).performClick();
        assertTrue(host.isFinishing());
    }

    @Test
    public void initialsWithoutProfileAndNoImageUrlClosesHost() {
        FragmentHostActivity host = open("Ann", "", app.getString(R.string.base_api_url) + "images/post.png", "");
        assertEquals(View.GONE, host.findViewById(R.id.iv_profile_picture).getVisibility());
        assertEquals("A", ((TextView) host.findViewById(R.id.tv_initial)).getText().toString());
        // The name is first, a space, then last, so an empty last name leaves a trailing space;
        // the initials then show only A.
        assertEquals("Ann ", ((TextView) host.findViewById(R.id.tv_name)).getText().toString());
        // An empty image URL finishes the host at once, even with both names set.
        assertTrue(open("Ann", "Lee", "", "").isFinishing());
    }
}
