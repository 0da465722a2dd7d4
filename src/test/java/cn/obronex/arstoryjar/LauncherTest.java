/*
 * Checks MainActivity's two screens: its blue content view opens the mail app with ACTION_SENDTO
 * on a tap, and TransparentActivity, started from it, finishes by itself.
 */
package cn.obronex.arstoryjar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void tapOnBlueScreenOpensMail() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // ARGB 0xFF0000FF is fully opaque blue.
        assertEquals(0xFF0000FF, ((ColorDrawable) screen.getBackground()).getColor());

        screen.performClick();

        // The click is recorded by the shadow rather than launched, so its intent is read back
        // here.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@example.com", mail.getDataString());
    }

    @Test
    public void transparentScreenClosesAfterFirstTick() throws Exception {
        Activity root = Robolectric.buildActivity(MainActivity.class).setup().get();
        TransparentActivity.startActivity(root);
        Intent started = shadowOf(root).getNextStartedActivity();
        TransparentActivity activity = Robolectric.buildActivity(TransparentActivity.class, started).setup().get();
        // Right after setup the activity is still open, so its finish has to come later.
        assertFalse(activity.isFinishing());

        // Polls up to 5 s of wall time, every 20 ms; idle() runs what is due on the main looper,
        // while the sleep lets real time pass for the activity's own timing.
        long deadline = System.currentTimeMillis() + 5000;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }
}
