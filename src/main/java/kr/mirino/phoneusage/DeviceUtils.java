package kr.mirino.phoneusage;

import android.content.Context;
import android.util.TypedValue;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** The pixel size of dp density-independent pixels on this device's screen. */
    public static int PxFromDp(Context context, float dp) {
        // Rounded to the nearest pixel; e.g. 10 dp at density 1.5 gives 15 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
