/*
 * Drives ScannerActivity as the game starts it. Scanner.startScan is called on a MainActivity with
 * a receiver name and a JSON list of known barcodes, and the intent it starts is used to build the
 * scanner. The tests hand codes straight to the barcode view's callback instead of using a camera.
 * What the scanner tells Unity is read back from Android log entries under the tag "Unity". The
 * cases are: a listed code is sent on and the scanner closes, an unlisted code shows a notice
 * while scanning goes on, and the back button or back key sends "back".
 */
package cn.obronex.mynativelib;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.obronex.arstoryjar.MainActivity;
import cn.obronex.arstoryjar.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    private ScannerActivity activity;

    @Before
    public void openScannerAsTheGameDoes() {
        // The host's media engine plays the beep.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Activity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "BookScanner" reappears as the prefix of every expected Unity message, and the JSON
        // lists the one code that counts as known.
        Scanner.startScan(game, "BookScanner", "{\"list\":[{\"barcode\":\"9787020002207\"}]}");
        // Robolectric launches nothing by itself; this is the intent startScan passed to
        // startActivity, and it carries the scanner's setup.
        Intent started = shadowOf(game).getNextStartedActivity();
        activity = Robolectric.buildActivity(ScannerActivity.class, started).setup().get();
        // Moves the main looper's clock 1.6 s ahead, so work the scanner scheduled on it during
        // that time has run before any test scans.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    /** Hands a code to the callback that the scanner gave its barcode view, as the camera's decoder would. */
    public static void scan(Activity scanner, String text) throws Exception {
        // The private field "callback" of BarcodeView is read by reflection. This reaches the
        // scanner's handler with no camera or decoder running.
        BarcodeView view = ((DecoratedBarcodeView) scanner.findViewById(R.id.barcode_scanner)).getBarcodeView();
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        ((BarcodeCallback) field.get(view)).barcodeResult(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.EAN_13), null));
        // Runs any UI work the callback posted, so the assertions see the toast or the finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps the log calls of the current test; only those under the tag "Unity" are
        // taken, in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void knownCodeGoesToUnityAndCloses() throws Exception {
        scan(activity, "9787020002207");
        // Expected form: receiver name, then InAppReceived with the code in parentheses.
        assertEquals(List.of("BookScanner.InAppReceived(code:9787020002207)"), unityMessages());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownCodeShowsNoticeAndScanningGoesOn() throws Exception {
        // A valid EAN-13 that is not in the JSON list the scanner was opened with.
        scan(activity, "1234567890128");
        TextView toast = activity.findViewById(R.id.scanner_toast);
        assertEquals(View.VISIBLE, toast.getVisibility());
        assertEquals("该书尚未收录", toast.getText().toString());
        assertFalse(activity.isFinishing());
        assertTrue(unityMessages().isEmpty());

        // The same scanner still accepts a listed code after the notice.
        scan(activity, "9787020002207");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backButtonAndBackKeySendBack() {
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());

        // Builds a second scanner in place of the first. The log still holds the first scanner's
        // "back", so two are expected.
        openScannerAsTheGameDoes();
        // Both key down and key up are sent, so the test does not depend on which of them the
        // scanner reacts to.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(List.of("BookScanner.InAppReceived(back)", "BookScanner.InAppReceived(back)"), unityMessages());
    }
}
