// Stand-in for the InAppBrowser Unity plug-in's dialog, which no registry serves: a small working
// browser. Its content is a vertical LinearLayout: a RelativeLayout action bar (the history buttons'
// LinearLayout first when history shows, then the title and the close button), then a FrameLayout
// holding the WebView, which loads the "extra_url" argument, or "extra_html" as HTML.
package inappbrowser.kokosoft.com;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InAppBrowserDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Context context = getActivity();
        Bundle args = getArguments();
        DisplayOptions options = args.getParcelable("extra_display_options");

        final WebView webView = new WebView(context);
        final TextView title = new TextView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                title.setText(view.getTitle());
            }
        });

        RelativeLayout actionBar = new RelativeLayout(context);
        if (options == null || !options.hidesHistoryButtons) {
            LinearLayout history = new LinearLayout(context);
            history.addView(button(context, "后退", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            }));
            history.addView(button(context, "前进", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView.canGoForward()) {
                        webView.goForward();
                    }
                }
            }));
            actionBar.addView(history, rule(RelativeLayout.ALIGN_PARENT_RIGHT));
        }
        actionBar.addView(title, rule(RelativeLayout.CENTER_IN_PARENT));
        actionBar.addView(button(context, "关闭", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }), rule(RelativeLayout.ALIGN_PARENT_LEFT));

        FrameLayout content = new FrameLayout(context);
        content.addView(webView);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(actionBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(layout);

        String url = args.getString("extra_url");
        if (url != null) {
            webView.loadUrl(url);
        } else {
            webView.loadDataWithBaseURL(null, args.getString("extra_html"), "text/html", "UTF-8", null);
        }
        return dialog;
    }

    private static TextView button(Context context, String text, View.OnClickListener listener) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setPadding(24, 16, 24, 16);
        button.setOnClickListener(listener);
        return button;
    }

    private static RelativeLayout.LayoutParams rule(int verb) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(verb);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        return params;
    }
}
