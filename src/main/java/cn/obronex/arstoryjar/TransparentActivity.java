/*
 * Opens an activity that closes itself. A Timer task first fires 500 ms after onCreate on the
 * timer's background thread and sends a message to a Handler created on the activity's thread.
 * That handler cancels the timer and finishes the activity, so later 2000 ms repeats are normally
 * cancelled before they run.
 */
package cn.obronex.arstoryjar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class TransparentActivity extends Activity {

    private Timer timer;

    final int WHAT = 100;

    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = WHAT;
            message.obj = System.currentTimeMillis();
            handler.sendMessage(message);
        }
    };

    final Handler handler = new MyHandler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timer = new Timer();
        timer.schedule(task, 500, 2000);
    }


    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT:
                    timer.cancel();
                    finish();
                    break;
            }
        }
    }


    public static void startActivity(Activity rootActivity) {
        Intent intent = new Intent(rootActivity, TransparentActivity.class);
        rootActivity.startActivity(intent);
    }
}
