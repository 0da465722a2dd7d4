/*
 * Shows a plain blue RelativeLayout built in code as the whole screen, and turns a tap anywhere on
 * it into a call to JumpTools.jumpToEmail with a fixed address.
 */
package cn.obronex.arstoryjar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

public class MainActivity extends Activity {
    boolean mIsFullScreen = false;
    boolean isStatusBarTranslate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setBackgroundColor(Color.BLUE);
        setContentView(relativeLayout);

        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JumpTools.jumpToEmail(MainActivity.this, "contact@example.com");
            }
        });

    }
}
