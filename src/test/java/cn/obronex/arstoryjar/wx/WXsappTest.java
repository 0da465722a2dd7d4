/*
 * Checks that WXsapp.toWXsapp asks the WeChat app to launch a mini-program. A package named
 * com.tencent.mm is installed, carrying the signature that the SDK checks for, and WeChatProvider
 * records each query under its URI path. The test then reads the first four selection arguments of
 * the launch request.
 */
package cn.obronex.arstoryjar.wx;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.obronex.arstoryjar.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXsappTest {

    /** The WeChat app's side of the SDK: the provider it answers requests on. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * One map for all instances, keyed by URI path; a later query to the same path replaces
         * the earlier entry.
         */
        static final Map<String, List<String>> requests = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Keeps null when the query has no selection arguments.
            requests.put(uri.getPath(), selectionArgs == null ? null : Arrays.asList(selectionArgs));
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void toWXsappSendsTheLaunchRequestToWeChat() throws Exception {
        Activity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A stand-in WeChat app on the device: its package, with the certificate the SDK expects, and its provider.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        shadowOf(game.getPackageManager()).installPackage(weChat);
        // Registered under the authority that the SDK queries.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");

        WXsapp.toWXsapp(game);

        // launch is null if no query reached this path, and subList throws if the request had
        // fewer than four arguments.
        List<String> launch = WeChatProvider.requests.get("/launchWXMiniprogram");
        assertEquals(Arrays.asList("YOUR_WX_APP_ID", "YOUR_MINI_PROGRAM_ID", "pages/list/list?id=20", "2"), launch.subList(0, 4));
    }
}
