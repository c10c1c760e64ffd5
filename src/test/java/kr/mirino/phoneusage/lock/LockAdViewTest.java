package kr.mirino.phoneusage.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyNativeAdView;
import com.google.android.gms.ads.BaseAdView;
import com.mopub.nativeads.MoPubNative;
import com.tnkfactory.ad.NativeAdItem;

import demo.galmoori.datausage.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.mirino.phoneusage.LockAdActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LockAdViewTest {
    private ActivityController<LockAdActivity> controller;

    @Before
    public void setUp() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
    }

    @After
    public void tearDown() {
        CaulyAdView.fillText = null;
        CaulyNativeAdView.fillText = null;
        NativeAdItem.fillDescription = null;
        MoPubNative.fillTitle = null;
        BaseAdView.FILL_TEXTS.clear();
    }

    /** Starts the app's launcher Activity, which starts its LockAdView loading. */
    private LockAdView start() {
        controller = Robolectric.buildActivity(LockAdActivity.class).setup();
        return (LockAdView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LockAdActivity")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void roundWithoutFillReportsFailureAndHides() throws Exception {
        LockAdView view = start();
        waitFor(() -> events().contains("onFailedAd()"));
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(List.of("onFailedAd()"), events());
    }

    @Test
    public void filledNetworkShowsAloneAndTnkRefreshesAt300Seconds() throws Exception {
        NativeAdItem.fillDescription = "TNK ad";
        LockAdView view = start();
        waitFor(() -> view.tnkAdView != null);
        assertEquals(1, view.getChildCount());
        assertSame(view.tnkAdView, view.getChildAt(0));
        assertEquals("TNK ad", ((TextView) view.tnkAdView.findViewById(R.id.txt_title)).getText().toString());
        view.tnkAdView.performClick();
        assertEquals(List.of("onAdClicked()"), events());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(LockAdView.REFRESH_SECONDS));
        assertEquals(0, view.totalRefreshCount);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300 - LockAdView.REFRESH_SECONDS));
        assertEquals(1, view.totalRefreshCount);
    }

    @Test
    public void refreshLoadsTheShownNetworkAgainUntilStopped() throws Exception {
        MoPubNative.fillTitle = "MoPub ad";
        LockAdView view = start();
        waitFor(() -> view.mopubAdView != null);
        View first = view.mopubAdView;
        assertEquals(List.of("onReceivedAd(true)"), events());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(LockAdView.REFRESH_SECONDS));
        assertEquals(1, view.totalRefreshCount);
        assertEquals(1, view.refreshCycleCount);
        assertNotSame(first, view.mopubAdView);

        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3 * LockAdView.REFRESH_SECONDS));
        assertEquals(1, view.totalRefreshCount);
    }
}
