/*
 * Runs the whole program once, in one Robolectric test, taking the steps that a user and the Unity
 * game would take and printing what each step produced through say. MainActivity is built first
 * and serves as the game's activity for every later step: the mail tap, the self-closing
 * TransparentActivity, playback from a URL, the bookshelf database, barcode scanning, the book
 * audio player fed by a local web server, the in-app browser, the mini-program launch and the push
 * service. Background threads and delayed main-thread work move forward inside runMainLooper,
 * which each step calls after it acts. sayUnity keeps its place in the "Unity" log through the
 * static unityHeard, so each call prints only what is new.
 */
package cn.obronex.start;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mob.pushsdk.MobPushCustomMessage;
import com.mob.pushsdk.MobPushLocalNotification;
import com.mob.pushsdk.service.PushEventListener;
import com.mob.pushsdk.service.PushSocketService;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import cn.obronex.arstoryjar.AndroidMediaPlayer;
import cn.obronex.arstoryjar.MainActivity;
import cn.obronex.arstoryjar.Scanner;
import cn.obronex.arstoryjar.TransparentActivity;
import cn.obronex.arstoryjar.wx.WXsapp;
import cn.obronex.audio.AudioPlayer;
import cn.obronex.audio.BackStageAudioService;
import cn.obronex.inappbrowserhack.ExtendedInAppBrowserDialogFragment;
import cn.obronex.mynativelib.MyDBStore;
import cn.obronex.mynativelib.R;
import cn.obronex.mynativelib.ScannerActivity;
import inappbrowser.kokosoft.com.DisplayOptions;
import pushnode.PushNode;

import static cn.obronex.audio.AudioPlayerTest.notificationView;
import static cn.obronex.audio.AudioPlayerTest.serve;
import static cn.obronex.audio.AudioPlayerTest.wav;
import static cn.obronex.inappbrowserhack.ExtendedInAppBrowserDialogFragmentTest.shownBrowser;
import static cn.obronex.inappbrowserhack.ExtendedInAppBrowserDialogFragmentTest.webView;
import static cn.obronex.mynativelib.ScannerActivityTest.scan;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric, the Android host: launches MainActivity, taps it, and
 * plays the Unity game's part. Run with {@code mvn -B -Pstart test}; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Prefixes each report with "[start]", which sets it apart from the other lines on standard
     * output.
     */
    static void say(String line) {
        System.out.println("[start] " + line);
    }

    /**
     * Index of the first "Unity" log entry not yet printed; it is static and never reset, so it
     * carries over from one sayUnity call to the next for the whole run.
     */
    static int unityHeard;

    /** What the game heard from the plug-in since the last call (the UnityPlayer stand-in's log). */
    static void sayUnity() {
        // The tag's whole log comes back on each call, so printing starts at unityHeard: with 3
        // entries already printed and 5 now logged, only entries 3 and 4 are printed and
        // unityHeard ends at 5.
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Unity");
        for (; unityHeard < items.size(); unityHeard++) {
            say("Unity heard " + items.get(unityHeard).msg);
        }
    }

    /**
     * Each round sleeps 2 ms of wall time so that other threads can work, then moves the main
     * looper's clock 10 ms ahead and runs whatever falls due; the looper's clock runs ahead of the
     * wall clock, e.g. 300 ms of wall time is at most 150 rounds, up to 1500 ms of looper time.
     */
    static void runMainLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void run() throws Throwable {
        // setup() takes the activity through create, start and resume, so its content view exists
        // before the tap.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        say("MainActivity shown; tapping the blue screen");
        ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The shadow records started activities instead of launching them; popping the mail intent
        // here leaves TransparentActivity's intent as the next one popped below.
        Intent mail = shadowOf(main).getNextStartedActivity();
        say("mail app asked for: " + mail.getAction() + " " + mail.getDataString());

        // Only records an intent on main; the next line pops that intent and builds the activity
        // from it.
        TransparentActivity.startActivity(main);
        Activity transparent = Robolectric.buildActivity(TransparentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // 800 ms of wall time gives the activity's own timing room to run; the report shows
        // whether it had finished by then.
        runMainLooper(800);
        say("TransparentActivity finished by itself: " + transparent.isFinishing());

        playMediaUrl(main);
        putBooksOnShelf(main);
        scanBooks(main);
        playBookAudios(main);
        browse(main);

        // No WeChat package or provider is installed here, unlike in WXsappTest; the loop reports
        // what the SDK logged under tags starting with "MicroMsg".
        WXsapp.toWXsapp(main);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("MicroMsg")) {
                say("WeChat SDK: " + item.msg);
            }
        }

        push(main);
    }

    /**
     * Puts the push service on a connected wifi network facing a PushNode, then in turn delivers
     * two messages, sets alias and tags, opens a posted notification, shows and clears a local
     * one, asks for the registration id and stops; after each request runMainLooper gives the
     * service's threads and the main looper time before anything is read.
     */
    void push(Context context) throws Throwable {
        // The device is on wifi, and the push node stand-in listens where the setting says.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The node is made before the service is set up, so it already exists when the service
        // starts connecting; its tokens list is what the connect report counts.
        PushNode node = new PushNode();
        PushSocketService service = Robolectric.setupService(PushSocketService.class);
        service.setListener(new PushEventListener() {
            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public void onReceive(Context c, Intent intent) {
                // The "msg" extra is looked at only for its type: a MobPushCustomMessage adds its
                // content to the report, and the other extras are printed only when the intent
                // carries them.
                Object msg = intent.getSerializableExtra("msg");
                say("push listener: " + intent.getAction()
                        + (msg instanceof MobPushCustomMessage ? " \"" + ((MobPushCustomMessage) msg).getContent() + "\"" : "")
                        + (intent.hasExtra("content") ? " \"" + intent.getStringExtra("content") + "\"" : "")
                        + (intent.hasExtra("alias") ? " alias=" + intent.getStringExtra("alias") : "")
                        + (intent.hasExtra("tags") ? " tags=" + Arrays.toString(intent.getStringArrayExtra("tags")) : ""));
            }
        });
        // 300 ms of wall time for the service's connect thread to reach the node before the
        // connect count is read.
        runMainLooper(300);
        say("push node saw " + node.tokens.size() + " connect");

        // Both messages leave from the node; the second carries a title and extras besides its
        // content, and the wait after them gives them time to reach the listener.
        node.push("{\"type\":1001,\"id\":\"m1\",\"content\":\"A new fable is out\"}");
        node.push("{\"type\":1002,\"id\":\"n1\",\"title\":\"New fable\",\"content\":\"The Ant and the Grasshopper\",\"extras\":{\"bookId\":\"b9\"}}");
        runMainLooper(300);

        // Alias and tag requests go out back to back; the listener reports any alias and tags
        // extras that the answers carry during the wait that follows.
        service.setAlias("reader-7");
        service.setTags(new String[]{"fables", "poems"});
        service.listTags();
        runMainLooper(300);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        say("the user opens the pushed notification");
        // Sending the first posted notification's contentIntent acts as the user's tap, and the
        // service's receiver for opened notifications forwards its extras to the listener; get(0)
        // throws if the pushes above posted no notification.
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        runMainLooper(300);

        // A local notification with id 42 goes through the same service; the count that follows
        // also includes whatever the pushes posted.
        MobPushLocalNotification local = new MobPushLocalNotification();
        local.setNotificationId(42);
        local.setTitle("Bedtime");
        local.setContent("A story is waiting");
        service.showNotification(local);
        runMainLooper(200);
        say("notifications shown: " + shadowOf(manager).size());
        service.clearNotifications();
        runMainLooper(200);
        say("after clearing them: " + shadowOf(manager).size());

        // The registration id reaches this callback only through the service's reply, so it is
        // printed during the wait that follows, not here.
        service.addCallback(rid -> say("registration id " + rid));
        runMainLooper(300);

        service.stop();
        runMainLooper(200);
        say("push stopped: " + service.isStopped());
        // The node closes only after the service has reported whether it stopped.
        node.close();
    }

    /**
     * Opens a URL and then raw HTML in the in-app browser, reading each time what the WebView's
     * shadow last loaded.
     */
    void browse(Activity game) {
        ExtendedInAppBrowserDialogFragment.OpenInAppBrowser(game, "https://example.com/books", new DisplayOptions());
        LinearLayout browser = shownBrowser(game);
        WebView web = webView(browser);
        say("browser opened " + shadowOf(web).getLastLoadedUrl());
        // The browser's first child holds a row of controls as its own first child; the last
        // control in that row is taken as the refresh button, and its text is printed with the
        // result.
        LinearLayout history = (LinearLayout) ((ViewGroup) browser.getChildAt(0)).getChildAt(0);
        TextView refresh = (TextView) history.getChildAt(history.getChildCount() - 1);
        refresh.performClick();
        say("after a tap on " + refresh.getText() + ": " + shadowOf(web).getLastLoadedUrl());

        // The browser is looked up afresh, and the data handed to loadDataWithBaseURL is printed.
        ExtendedInAppBrowserDialogFragment.LoadHTML(game, "<h1>The Fox and the Crow</h1>", new DisplayOptions());
        say("browser shows HTML " + shadowOf(webView(shownBrowser(game))).getLastLoadDataWithBaseURL().data);
    }

    void playBookAudios(Activity game) throws Exception {
        // UnityHelper.getUnityActivity returns this field, so the player reaches the game's
        // activity through it.
        UnityPlayer.currentActivity = game;
        File dir = Files.createTempDirectory("audios").toFile();
        File one = wav(dir, "one.wav", 1), two = wav(dir, "two.wav", 1);
        // A web server on this machine serves the part that is not on the device.
        HttpServer web = serve(dir, new AtomicInteger());
        // serve binds port 0, so the system picks a free port and the URLs take it from the
        // server's address.
        String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
        File cover = new File(dir, "cover.png");
        ImageIO.write(new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB), "png", cover);
        // The Fox has two parts: the first is one.wav whole; the second names gone.wav, which is
        // never written, with start 0.25 and end 1, and a URL that the server answers from
        // two.wav. The Crow's one part is two.wav whole, and the cover path is the PNG just
        // written.
        String list = "{\"author\":\"Aesop\",\"cover\":\"" + cover + "\",\"list\":["
                + "{\"name\":\"The Fox\",\"duration\":2,\"audios\":["
                + "{\"total\":true,\"start\":0,\"end\":1,\"audioFilePath\":\"" + one + "\",\"url\":\"" + url + "one.wav\"},"
                + "{\"total\":false,\"start\":0.25,\"end\":1,\"audioFilePath\":\"" + dir + "/gone.wav\",\"url\":\"" + url + "two.wav\"}]},"
                + "{\"name\":\"The Crow\",\"duration\":1,\"audios\":["
                + "{\"total\":true,\"audioFilePath\":\"" + two + "\",\"url\":\"" + url + "two.wav\"}]}]}";

        // Android binds the service the game asks for.
        BackStageAudioService service = Robolectric.setupService(BackStageAudioService.class);
        // Robolectric binds nothing by itself; this maps the bind intent to the service's binder
        // so that the player's startService can connect.
        Intent bind = new Intent(game, BackStageAudioService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(game, BackStageAudioService.class), service.onBind(bind));

        AudioPlayer player = new AudioPlayer(game, 500);
        player.startService();
        // Lets the binding's connection reach the player before the list is set.
        runMainLooper(50);
        player.setPlayList(list);
        // Mode 0, which AudioPlayerTest shows moving on to the next story and stopping after the
        // last.
        player.setPlayMode(0);
        player.play(0);
        say("playing " + player.isPlaying() + ", " + player.getDuration() + " ms long");
        // At once, before the player has loaded the parts: pause, and seek into the second part.
        player.pause();
        // 1400 ms into The Fox is past its first part's 1 s, so it falls in the second part.
        player.seekTo(1400);
        ImageView image = notificationView(game).findViewById(cn.obronex.audio.R.id.image);
        say("paused: playing " + player.isPlaying() + ", at " + player.getCurrentPosition() + " ms, notification shows the cover: " + (image.getDrawable() != null));
        runMainLooper(100);
        say("parts loaded: still at " + player.getCurrentPosition() + " ms");
        player.resume();
        // 2500 ms of wall time lets the rest of The Fox and then The Crow play on in mode 0;
        // sayUnity then prints the index changes the game heard.
        runMainLooper(2500);
        sayUnity();
        say("cache holds " + player.getCacheSize() + " bytes");
        player.stop();
        say("stopped: playing " + player.isPlaying());
        say("cleared cache: " + player.clearCache() + ", now " + player.getCacheSize() + " bytes");
        player.stopService();
        // The web server stops only after the service has stopped, and the last sayUnity prints
        // what stopping sent to the game.
        web.stop(0);
        sayUnity();
    }

    /**
     * Opens the scanner with two known codes, feeds it one unknown code and one known code, and
     * reports the toast text, the Unity messages and whether the scanner closed.
     */
    void scanBooks(Activity game) throws Exception {
        // The host's media engine plays the scanner's beep.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // startScan keeps "BookScanner" and the parsed codes in Scanner's static fields, which
        // ScannerActivity reads, and records the intent popped on the next line.
        Scanner.startScan(game, "BookScanner", "{\"list\":[{\"barcode\":\"9787020002207\"},{\"barcode\":\"9787544253994\"}]}");
        Activity scanner = Robolectric.buildActivity(ScannerActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        runMainLooper(1600);
        // No camera here: each code is handed to the callback the activity gave the barcode view,
        // as the camera's decoder would.
        scan(scanner, "1234567890128");
        say("unknown code 1234567890128 shows: " + ((TextView) scanner.findViewById(R.id.scanner_toast)).getText());
        // The second listed code is known, so sayUnity prints what the game received and the
        // report shows whether the scanner is finishing.
        scan(scanner, "9787544253994");
        sayUnity();
        say("known code 9787544253994 closes the scanner: " + scanner.isFinishing());
    }

    /**
     * No server listens on this URL; ShadowMediaPlayer plays from the info registered for the
     * source, 3000 ms long and ready 100 ms after preparing starts.
     */
    void playMediaUrl(Context context) throws Exception {
        String url = "http://127.0.0.1:8080/story.mp3";
        // The host's media engine is told how long this source is; the player does the rest.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(3000, 100));
        // A one-element array lets the lambda store the shadow of the player that
        // AndroidMediaPlayer creates; it stays null, and the report throws, if no MediaPlayer is
        // created.
        final ShadowMediaPlayer[] engine = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> engine[0] = shadow);
        new AndroidMediaPlayer().playUrl(context, url);
        // 300 ms covers the 100 ms preparation delay before the state is read.
        runMainLooper(300);
        say("media player on " + url + ": " + engine[0].getState());
    }

    void putBooksOnShelf(Context context) throws Exception {
        String path = new File(context.getCacheDir(), "shelf.db").getPath();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        // getResourceAsStream gives null when the resource is absent, and readAllBytes on it then
        // throws.
        try (InputStream schema = Start.class.getResourceAsStream("/BookShelf.sql")) {
            db.execSQL(new String(schema.readAllBytes(), "UTF-8"));
        }
        // MyDBStore opens the same file by its path, while db stays open for the count below.
        MyDBStore store = new MyDBStore(path);
        // book-1 is added twice, so the printed row count shows whether the second add made a new
        // row.
        store.addBookShelf("book-1", 1);
        store.addBookShelf("book-1", 1);
        store.addBookShelf("book-2", 1);
        say("shelf after adding book-1 twice and book-2: " + DatabaseUtils.queryNumEntries(db, "BookShelf") + " rows");
        db.close();
    }
}
