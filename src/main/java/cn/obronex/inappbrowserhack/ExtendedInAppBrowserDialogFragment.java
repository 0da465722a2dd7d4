/*
 * Extends the library's in-app browser dialog with a refresh button. onCreateDialog lets the base
 * class build the dialog, then walks its view tree by child index to find the toolbar and the
 * WebView and adds a text button that reloads the page. The static helpers pack a URL or HTML
 * string into arguments and show this subclass on the UI thread, so every dialog opened through
 * them gets the button.
 */
package cn.obronex.inappbrowserhack;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import inappbrowser.kokosoft.com.DisplayOptions;
import inappbrowser.kokosoft.com.InAppBrowserDialogFragment;

public class ExtendedInAppBrowserDialogFragment extends InAppBrowserDialogFragment {

    private static final String TAG = ExtendedInAppBrowserDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The casts and indexes assume a fixed layout: a LinearLayout at the root, with the
        // toolbar RelativeLayout first and, second, a content group whose first child is the
        // WebView; any other layout shape makes a cast throw ClassCastException.
        FrameLayout view = dialog.findViewById(android.R.id.content);
        LinearLayout parentLayout = (LinearLayout) view.getChildAt(0);
        // With only one child there is no content group to reach, so the dialog is returned
        // unchanged.
        if (parentLayout.getChildCount() > 1) {
            ViewGroup contentLayout = (ViewGroup) parentLayout.getChildAt(1);
            final WebView webView = (WebView) contentLayout.getChildAt(0);
            RelativeLayout actionLayout = (RelativeLayout) parentLayout.getChildAt(0);
            // When the toolbar holds more than two children, its first child is treated as a
            // LinearLayout and the button is appended to it; otherwise the button is pinned to the
            // toolbar's right edge.
            boolean showHistory = actionLayout.getChildCount() > 2;

            TextView refreshView = new TextView(getActivity());
            refreshView.setText("刷新");
            refreshView.setTextSize(16);
            refreshView.setGravity(Gravity.CENTER);
            refreshView.setTextColor(Color.parseColor("#0099CC"));
            refreshView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "on refresh click: ");
                    // Reloads by running location.reload(true) in the page through a javascript:
                    // URL.
                    webView.loadUrl("javascript:window.location.reload( true )");
                }
            });

            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            float scale = displayMetrics.density;

            if (showHistory) {
                LinearLayout historyLayout = (LinearLayout) actionLayout.getChildAt(0);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // Margins are given in dp and scaled by display density, so at a density of 3.0
                // they become 30 and 24 pixels.
                layoutParams.leftMargin = (int) (10 * scale);
                layoutParams.rightMargin = (int) (8 * scale);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                refreshView.setLayoutParams(layoutParams);

                historyLayout.addView(refreshView);
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                refreshView.setLayoutParams(layoutParams);

                actionLayout.addView(refreshView);
            }
        }

        return dialog;
    }

    public static void OpenInAppBrowser(final Activity activity, final String URL, final DisplayOptions displayOptions) {
        final Bundle args = new Bundle();
        args.putString("extra_url", URL);
        ShowDialogFragment(activity, args, displayOptions);
    }

    public static void LoadHTML(final Activity activity, final String HTML, final DisplayOptions displayOptions) {
        final Bundle args = new Bundle();
        args.putString("extra_html", HTML);
        ShowDialogFragment(activity, args, displayOptions);
    }


    private static void ShowDialogFragment(final Activity activity, final Bundle args, final DisplayOptions displayOptions) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                FragmentManager fm = activity.getFragmentManager();
                InAppBrowserDialogFragment ibdf = new ExtendedInAppBrowserDialogFragment();
                // Display options are added inside the runnable, just before the arguments are
                // attached; the android Theme style and the tag fm_inappbrowser apply to every
                // dialog shown this way.
                args.putParcelable("extra_display_options", displayOptions);
                ibdf.setArguments(args);
                ibdf.setStyle(STYLE_NORMAL, android.R.style.Theme);
                ibdf.show(fm, "fm_inappbrowser");
            }
        });
    }

}
