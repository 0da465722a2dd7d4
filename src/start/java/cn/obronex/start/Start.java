package cn.obronex.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.io.InputStream;

import cn.obronex.arstoryjar.AndroidMediaPlayer;
import cn.obronex.arstoryjar.MainActivity;
import cn.obronex.arstoryjar.TransparentActivity;
import cn.obronex.mynativelib.MyDBStore;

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
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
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

        playMediaUrl(main);
        putBooksOnShelf(main);
    }

    void playMediaUrl(Context context) throws Exception {
        String url = "http://127.0.0.1:8080/story.mp3";
        // The host's media engine is told how long this source is; the player does the rest.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(3000, 100));
        final ShadowMediaPlayer[] engine = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> engine[0] = shadow);
        new AndroidMediaPlayer().playUrl(context, url);
        runMainLooper(300);
        say("media player on " + url + ": " + engine[0].getState());
    }

    void putBooksOnShelf(Context context) throws Exception {
        String path = new File(context.getCacheDir(), "shelf.db").getPath();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        try (InputStream schema = Start.class.getResourceAsStream("/BookShelf.sql")) {
            db.execSQL(new String(schema.readAllBytes(), "UTF-8"));
        }
        MyDBStore store = new MyDBStore(path);
        store.addBookShelf("book-1", 1);
        store.addBookShelf("book-1", 1);
        store.addBookShelf("book-2", 1);
        say("shelf after adding book-1 twice and book-2: " + DatabaseUtils.queryNumEntries(db, "BookShelf") + " rows");
        db.close();
    }
}
