package cn.obronex.arstoryjar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class JumpTools {

    /**
     * Opens the mail app on a new message to the given address.
     */
    public static void jumpToEmail(Activity activity, String email) {
        // ACTION_SENDTO with a mailto: URI offers only apps that send mail; a null email becomes
        // "mailto:null".
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        activity.startActivity(intent);
    }
}
