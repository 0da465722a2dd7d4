/*
 * Shows a camera barcode scanner with an animated scan line and reports results to Unity on the
 * "InAppReceived" method. Decoding starts 1.5 seconds after creation and runs continuously, and
 * each decoded text is checked against the barcode list in Scanner.sBarCodeDataBean. A match sends
 * "code:" plus the text and closes the activity, while a miss shows a timed message and resumes
 * scanning. The on-screen back button and the system back key both send "back" before closing.
 */
package cn.obronex.mynativelib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obronex.arstoryjar.Scanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ScannerActivity extends Activity {
    private static final String TAG = ScannerActivity.class.getSimpleName();
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    private String lastText;
    private TextView scanner_toast;
    /**
     * Holds the pending hide task for the current message, so that a newer message can cancel it.
     */
    private DismissToastRunnable mDismissToastRunnable;

    /**
     * Relaunches this screen with the same intent by finishing the current instance first.
     */
    private void reStartActivity() {
        Intent intent=getIntent();
        finish();
        startActivity(intent);
    }

    private void startDecode() {
        // Limits decoding to these one-dimensional formats, so codes of any other format, such as
        // QR, are never reported.
        Collection<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.RSS_14, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // The callback keeps receiving results until the view is paused.
        barcodeView.decodeContinuous(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        barcodeView = findViewById(R.id.barcode_scanner);
        beepManager = new BeepManager(this);
        ImageView imageView = findViewById(R.id.scanner_line);
        // Scan line sweeps vertically across the frame
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -0.05f, Animation.RELATIVE_TO_PARENT, 0.95f);
        // Hides the library's built-in viewfinder overlay.
        barcodeView.getViewFinder().setVisibility(View.GONE);
        // The line moves from 5% above the parent's top to 95% of its height every 2000 ms.
        translateAnimation.setDuration(2000L);
        translateAnimation.setRepeatMode(Animation.RESTART);
        // The sweep repeats for as long as the activity is shown.
        translateAnimation.setRepeatCount(Animation.INFINITE);
        imageView.setAnimation(translateAnimation);
        translateAnimation.start();
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnityPlayer.UnitySendMessage(Scanner.sMessageObjName, "InAppReceived", "back");
                ScannerActivity.this.finish();
            }
        });
        scanner_toast = findViewById(R.id.scanner_toast);
        barcodeView.postDelayed(new Runnable() {
            public void run() {
                startDecode();
            }
        }, 1500);
    }

    @Override
    public void onBackPressed() {
        UnityPlayer.UnitySendMessage(Scanner.sMessageObjName, "InAppReceived", "back");
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events go to the scanner view first, and only keys it does not handle reach the
        // default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() != null) {
                // Pausing stops further results while this one is handled, so a single scan is not
                // reported twice.
                barcodeView.pause();
                lastText = result.getText();
                beepManager.playBeepSoundAndVibrate();
                boolean isSuccess = false;
                // Linear search in which the first barcode equal to the decoded text counts as
                // success; an empty list always fails.
                for (int i = 0; i < Scanner.sBarCodeDataBean.getList().size(); i++) {
                    Scanner.ListItem item = Scanner.sBarCodeDataBean.getList().get(i);
                    if(item.getBarcode().equals(result.getText())){
                        isSuccess = true;
                        break;
                    }
                }
                if(isSuccess){
                    UnityPlayer.UnitySendMessage(Scanner.sMessageObjName, "InAppReceived", "code:" + result.getText());
                    ScannerActivity.this.finish();
                }else{
                    showScannerToast("该书尚未收录");
                    // Resuming restarts continuous decoding after a barcode that is not in the
                    // list.
                    barcodeView.resume();
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private void showScannerToast(final String message) {
        // The view changes are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cancelling the previous task stops its 3000 ms timer from hiding a newer message
                // early. For example, messages at 0 s and 2 s keep the view visible until 5 s.
                if (mDismissToastRunnable != null){
                    mDismissToastRunnable.cancel = true;
                }
                mDismissToastRunnable = new DismissToastRunnable();
                scanner_toast.setVisibility(View.VISIBLE);
                scanner_toast.setText(message);
                scanner_toast.postDelayed(mDismissToastRunnable, 3000);
            }
        });
    }

    private class DismissToastRunnable implements Runnable {
        /**
         * A flag is set instead of removing the posted callback, so a cancelled task still runs at
         * its time and does nothing.
         */
        public boolean cancel;

        private DismissToastRunnable() {}

        @Override
        public void run() {
            if (!this.cancel) {
                scanner_toast.setVisibility(View.GONE);
            }
        }
    }
}
