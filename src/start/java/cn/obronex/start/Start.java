package cn.obronex.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import cn.obronex.arstoryjar.MainActivity;
import cn.obronex.arstoryjar.TransparentActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric, the Android host: launches MainActivity, taps it, and
 * plays the Unity game's part. Run with {@code mvn -B -Pstart test}; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static void say(String line) {
        System.out.println("[start] " + line);
    }

    static void runMainLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        say("MainActivity shown; tapping the blue screen");
        ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        say("mail app asked for: " + mail.getAction() + " " + mail.getDataString());

        TransparentActivity.startActivity(main);
        Activity transparent = Robolectric.buildActivity(TransparentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        runMainLooper(800);
        say("TransparentActivity finished by itself: " + transparent.isFinishing());
    }
}
