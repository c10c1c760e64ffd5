package kr.mirino.phoneusage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Device identifiers and package lookups.
 */
public final class AdIdUtil {
    private AdIdUtil() {
    }

    /** This device's advertising id, or null when Google Play services can't give it. Not on the main thread. */
    public static String getAdId(Context context) {
        try {
            // Any failure, including Play services being missing or the call being made on the
            // main thread, gives null.
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            return null;
        }
    }

    /** This device's Android id, or null when it has none. */
    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Whether the package is installed on this device. */
    public static boolean isAppExist(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return false;
        }
    }
}
