/*
 * Opens a URL through an ACTION_VIEW intent.
 */
package kr.mirino.phoneusage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class BrowserUtil {
    private BrowserUtil() {
    }

    /** Opens the URL in the device's browser. */
    public static void openBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity start the browser.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app to open the URL, the call only logs a warning.
            Log.w("BrowserUtil", "No browser for " + url, e);
        }
    }
}
