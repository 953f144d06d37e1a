package com.melvovio.app.loopdcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.melvovio.app.AppTestCase;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The container splash picks the phone or tablet image by orientation and closes at once. */
public class LoopdContainerSplashActivityTest extends AppTestCase {

    private static int shownImage() {
        // Only created: the screen is already finishing after onCreate.
        LoopdContainerSplashActivity screen = Robolectric.buildActivity(LoopdContainerSplashActivity.class).create().get();
        assertTrue(screen.isFinishing());
        // The resource id tells which splash drawable was set.
        return shadowOf(((ImageView) screen.findViewById(R.id.splash)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void phoneShowsSplashAndCloses() {
        // Default qualifiers count as a phone.
        assertEquals(R.drawable.splash, shownImage());
    }

    @Test
    public void tabletShowsImageOfItsOrientation() {
        // sw720dp alone leaves the screen size "normal" under Robolectric; xlarge makes it a tablet.
        RuntimeEnvironment.setQualifiers("xlarge-land");
        assertEquals(R.drawable.splash_tablet_landscape, shownImage());
        RuntimeEnvironment.setQualifiers("xlarge-port");
        assertEquals(R.drawable.splash_tablet_portrait, shownImage());
    }
}
