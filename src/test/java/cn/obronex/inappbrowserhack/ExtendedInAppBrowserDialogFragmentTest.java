/*
 * Robolectric tests that open the in-app browser dialog over a started MainActivity and then walk
 * the view tree it builds. shownBrowser drains the main looper so the fragment transaction has
 * run, finds the dialog fragment by the tag "fm_inappbrowser" and returns the first child of the
 * dialog's content view. webView then takes child 0 of that layout's second child. Each test
 * depends on this layout: the action bar at index 0 and the WebView's container at index 1, with
 * the refresh button as the last child of the history group, or of the action bar when history is
 * hidden.
 */
package cn.obronex.inappbrowserhack;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.obronex.arstoryjar.MainActivity;
import inappbrowser.kokosoft.com.DisplayOptions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExtendedInAppBrowserDialogFragmentTest {

    /**
     * setup() runs create, start and resume. JUnit 4 makes a new test instance for each test, so
     * each test gets its own activity and fragment manager.
     */
    private final Activity game = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** The browser's LinearLayout: the action bar, then the WebView's container. */
    public static LinearLayout shownBrowser(Activity game) {
        // Fragment commits are asynchronous, so without this idle the lookup by tag could find no
        // fragment yet.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) game.getFragmentManager().findFragmentByTag("fm_inappbrowser");
        ViewGroup content = fragment.getDialog().findViewById(android.R.id.content);
        return (LinearLayout) content.getChildAt(0);
    }

    public static WebView webView(LinearLayout browser) {
        return (WebView) ((ViewGroup) browser.getChildAt(1)).getChildAt(0);
    }

    @Test
    public void refreshSitsInHistoryGroupAndReloads() {
        ExtendedInAppBrowserDialogFragment.OpenInAppBrowser(game, "https://example.com/book", new DisplayOptions());
        LinearLayout browser = shownBrowser(game);
        // The URL passed to OpenInAppBrowser should be the first thing the WebView loads.
        assertEquals("https://example.com/book", shadowOf(webView(browser)).getLastLoadedUrl());

        // The history group is the first child of the action bar's RelativeLayout, and the refresh
        // button is expected as its last child.
        LinearLayout history = (LinearLayout) ((RelativeLayout) browser.getChildAt(0)).getChildAt(0);
        TextView refresh = (TextView) history.getChildAt(history.getChildCount() - 1);
        assertEquals("刷新", refresh.getText().toString());
        refresh.performClick();
        // The refresh is expected to go through loadUrl with a javascript: URL, so the shadow
        // records it as the last loaded URL.
        assertEquals("javascript:window.location.reload( true )", shadowOf(webView(browser)).getLastLoadedUrl());
    }

    @Test
    public void withoutHistoryRefreshSitsAtRightOfActionBar() {
        DisplayOptions options = new DisplayOptions();
        // With history buttons hidden there is no history group, so the refresh button should sit
        // in the action bar itself.
        options.hidesHistoryButtons = true;
        ExtendedInAppBrowserDialogFragment.OpenInAppBrowser(game, "https://example.com/book", options);
        RelativeLayout actionBar = (RelativeLayout) shownBrowser(game).getChildAt(0);

        TextView refresh = (TextView) actionBar.getChildAt(actionBar.getChildCount() - 1);
        assertEquals("刷新", refresh.getText().toString());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) refresh.getLayoutParams();
        // getRule gives RelativeLayout.TRUE (-1) for a rule that was added without an anchor view.
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
    }

    @Test
    public void loadHtmlLoadsTheHtml() {
        ExtendedInAppBrowserDialogFragment.LoadHTML(game, "<h1>Story</h1>", new DisplayOptions());
        // HTML is expected to go through loadDataWithBaseURL, so it shows in that record and not
        // in the last loaded URL.
        assertEquals("<h1>Story</h1>", shadowOf(webView(shownBrowser(game))).getLastLoadDataWithBaseURL().data);
    }
}
