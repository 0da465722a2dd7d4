/*
 * Tests AudioPlayer bound to a BackStageAudioService that each test creates anew, playing WAV
 * files written into a fresh temp directory and served by a local HTTP server that counts its
 * requests. bindPlayer sets all of this up before each test and unbind stops it afterwards. What
 * the game hears is read back from the "Unity" log tag, and the notification is inflated from its
 * RemoteViews, so its buttons can be clicked and their intents delivered through the service
 * controller. wav, serve and notificationView are public and static, and Start calls them too.
 */
package cn.obronex.audio;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private Application app;
    /**
     * Kept so that tests can hand intents to the service through startCommand, as Android would.
     */
    private ServiceController<BackStageAudioService> service;
    private AudioPlayer player;
    private HttpServer http;
    private final AtomicInteger httpRequests = new AtomicInteger();
    private File dir;

    /** A WAV file of the given length in seconds: 8 kHz, mono, 16-bit PCM. */
    public static File wav(File dir, String name, double seconds) throws Exception {
        // At 8000 samples a second, 1 s gives 8000 samples and 16000 data bytes.
        int samples = (int) (8000 * seconds);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // The RIFF size counts the 36 header bytes after this field plus the data: 36 + 16000 =
        // 16036 for 1 s; reverseBytes is needed because DataOutputStream writes big-endian and WAV
        // is little-endian.
        out.writeInt(Integer.reverseBytes(36 + samples * 2));
        out.writeBytes("WAVEfmt ");
        // fmt chunk: 16 bytes long, format 1 (PCM), 1 channel, 8000 Hz, byte rate 8000 × 2 =
        // 16000, block align 2, 16 bits per sample.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(16000));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples * 2));
        for (int i = 0; i < samples; i++) {
            // A sine of amplitude 8000, well inside the 16-bit range, repeating every 16π ≈ 50
            // samples, about 160 Hz.
            out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(i / 8.0))));
        }
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    /** A web server on 127.0.0.1 serving the files of dir, counting its requests. */
    public static HttpServer serve(File dir, AtomicInteger requests) throws Exception {
        // Port 0 lets the system pick a free port; callers read it back from getAddress().
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // Counted before the file is read, so a request for a missing file still counts.
            requests.incrementAndGet();
            // The request path minus its leading slash names a file in dir: "/b1.wav" reads
            // dir/b1.wav.
            byte[] body = Files.readAllBytes(new File(dir, exchange.getRequestURI().getPath().substring(1)).toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return http;
    }

    /**
     * One whole part ("total" true) with its path, URL and version; the tests pass "" for URL and
     * version when only the local file matters.
     */
    static String part(File file, String url, String version) {
        return "{\"total\":true,\"audioFilePath\":\"" + file.getPath() + "\",\"url\":\"" + url + "\",\"version\":\"" + version + "\"}";
    }

    @Before
    public void bindPlayer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = Files.createTempDirectory("audio").toFile();
        http = serve(dir, httpRequests);

        // create() only: the service gets no start command until a test delivers one.
        service = Robolectric.buildService(BackStageAudioService.class).create();
        Intent bind = new Intent(app, BackStageAudioService.class);
        // Robolectric binds nothing by itself; this maps the bind intent to the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BackStageAudioService.class), service.get().onBind(bind));
        player = new AudioPlayer(app, 100);
        player.startService();
        // Runs the main looper so that the binding's connection reaches the player before the test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Drops any service start recorded so far, so that getNextStartedService in the tests
        // returns what the notification's buttons send.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void unbind() {
        player.stop();
        player.stopService();
        http.stop(0);
    }

    private void setTwoContents(String secondPart) throws Exception {
        // Story One is a1 then a2, 1 s each for its duration of 2; Story Two holds secondPart; the
        // cover is a 40×30 PNG, whose width a later test checks.
        File a1 = wav(dir, "a1.wav", 1), a2 = wav(dir, "a2.wav", 1), cover = new File(dir, "cover.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", cover);
        player.setPlayList("{\"author\":\"Author A\",\"cover\":\"" + cover.getPath() + "\",\"list\":["
                + "{\"name\":\"Story One\",\"duration\":2,\"audios\":[" + part(a1, "", "") + "," + part(a2, "", "") + "]},"
                + "{\"name\":\"Story Two\",\"duration\":1,\"audios\":[" + secondPart + "]}]}");
    }

    private boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 3000 rounds, each moving the looper clock 10 ms and sleeping 2 ms: up to 30 s of
        // looper time and at least 6 s of wall time; the last check is returned, so a success in
        // the final round still counts.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        return done.getAsBoolean();
    }

    /** The player's notification as the system would show it. */
    public static View notificationView(Context context) {
        // Reads the notification posted under NOTIFICATION_ID and inflates its RemoteViews, so
        // that performClick on a button sends that button's PendingIntent, which the test then
        // reads with getNextStartedService.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(BackStageAudioService.NOTIFICATION_ID);
        return notification.contentView.apply(context, null);
    }

    private static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void playShowsNotificationWhoseButtonsAct() throws Exception {
        setTwoContents(part(wav(dir, "b1.wav", 1), "", ""));
        player.play(0);
        // play(0) reports index 0 to the game at once, before any looper time passes.
        assertTrue(unity().contains("ContentPlayer.OnPlayingIndexChanged(0)"));
        assertTrue(player.isPlaying());

        View view = notificationView(app);
        assertEquals("Story One", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Author A", ((TextView) view.findViewById(R.id.author)).getText().toString());

        // The play button's intent reaches the service as Android would deliver it.
        view.findViewById(R.id.play).performClick();
        // Delivers the recorded intent; since the player was playing, the play button pauses it,
        // and the game hears index -2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertFalse(player.isPlaying());
        assertTrue(unity().contains("ContentPlayer.OnPlayingIndexChanged(-2)"));
        // The paused notification is built anew and still shows the play list's cover.
        ImageView image = notificationView(app).findViewById(R.id.image);
        // A width of 40 matches the cover file, so the picture is the play list's cover, not a
        // fallback.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // The first view, inflated before the pause, is clicked again; its next button still takes
        // playback to index 1, delivered as a second start.
        view.findViewById(R.id.play_next).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(unity().contains("ContentPlayer.OnPlayingIndexChanged(1)"));
    }

    @Test
    public void missingCoverShowsLogoAndStickyRestartAsksNothing() throws Exception {
        // As on a device, decoding a missing file gives no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        player.setPlayList("{\"cover\":\"" + new File(dir, "gone.png").getPath() + "\",\"list\":["
                + "{\"name\":\"Story One\",\"duration\":1,\"audios\":[" + part(wav(dir, "a1.wav", 1), "", "") + "]}]}");
        player.play(0);
        ImageView image = notificationView(app).findViewById(R.id.image);
        // With no cover bitmap, the image view still has a drawable.
        assertNotNull(image.getDrawable());

        // Android restarts a killed sticky service with no intent.
        service.get().onStartCommand(null, 0, 1);
        assertTrue(player.isPlaying());
    }

    @Test
    public void seekIntoSecondPartLandsInItsWindow() throws Exception {
        setTwoContents(part(wav(dir, "b1.wav", 1), "", ""));
        player.play(0);
        // Waits until playback has moved past 100 ms, so that the parts have loaded before the
        // seek.
        assertTrue(runUntil(() -> player.getCurrentPosition() > 100));
        player.pause();
        // 1500 ms into Story One is 500 ms into a2, since a1 lasts 1 s; the check allows 50 ms
        // either way.
        player.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player.getCurrentPosition(), 50);
    }

    @Test
    public void seekPastPartNotLoadedYetReadsBackPosition() throws Exception {
        File a1 = wav(dir, "a1.wav", 15), a2 = wav(dir, "a2.wav", 10);
        player.setPlayList("{\"list\":[{\"name\":\"Story One\",\"duration\":25,\"audios\":["
                + "{\"start\":0,\"end\":15,\"audioFilePath\":\"" + a1.getPath() + "\"},"
                + "{\"start\":0,\"end\":10,\"audioFilePath\":\"" + a2.getPath() + "\"}]}]}");
        // At once, before the player has loaded either part and learned its length.
        player.play(0);
        // By the start and end values, 16000 lies 1000 ms into the second part, and it must read
        // back exactly even though neither file has loaded.
        player.seekTo(16000);
        assertEquals(16000, player.getCurrentPosition());
    }

    @Test
    public void modeZeroMovesOnAfterIntervalAndStopsAfterLast() throws Exception {
        setTwoContents(part(wav(dir, "b1.wav", 1), "", ""));
        player.setPlayMode(0);
        player.play(0);
        assertTrue(runUntil(() -> unity().contains("ContentPlayer.OnPlayingIndexChanged(1)")));
        // Requires a -1 logged after index 1; if no -1 is ever logged, lastIndexOf gives -1 and
        // the check fails.
        assertTrue(runUntil(() -> unity().lastIndexOf("ContentPlayer.OnPlayingIndexChanged(-1)") > unity().indexOf("ContentPlayer.OnPlayingIndexChanged(1)")));
        // Ended by itself: no longer playing, and a pause or a resume now does nothing.
        assertFalse(player.isPlaying());
        player.pause();
        player.resume();
        assertFalse(player.isPlaying());
    }

    @Test
    public void md5MismatchStreamsIntoCacheAndClearEmptiesIt() throws Exception {
        File local = wav(dir, "b1.wav", 1);
        // Story Two's only part has b1.wav on disk and the same file on the server, with a version
        // string of 32 hex digits.
        setTwoContents(part(local, "http://127.0.0.1:" + http.getAddress().getPort() + "/b1.wav", "0123456789abcdef0123456789abcdef"));
        player.play(1);
        // A 1 s file is 44 header bytes plus 16000 data bytes, so the cache must reach 16044
        // bytes.
        assertTrue(runUntil(() -> player.getCacheSize() >= local.length()));
        // At least one request reached the server, so the bytes came over HTTP.
        assertTrue(httpRequests.get() > 0);

        // clearCache must report success and leave the cache size at zero.
        assertTrue(player.clearCache());
        assertEquals(0, player.getCacheSize());
    }
}
