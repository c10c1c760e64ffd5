/*
 * Robolectric tests of LockAdView as LockAdActivity starts it. Each ad network's SDK is a test
 * double: its static fill field decides whether it returns an ad, and null means no fill.
 * AdServerRule serves the HTTP answers. Events are read back as LockAdActivity log messages in
 * order. The tests cover a round with no fill, a single filled network, refresh timing and
 * stopping, the PTS charge campaign list, and an adlib native banner that needs its images cached
 * first.
 */
package kr.mirino.phoneusage.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyNativeAdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mopub.nativeads.MoPubNative;
import com.rentanix.adlib.platform.AdPlatform;
import com.tnkfactory.ad.NativeAdItem;

import demo.galmoori.datausage.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServerRule;

import kr.mirino.phoneusage.DeviceUtils;
import kr.mirino.phoneusage.LockAdActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LockAdViewTest {
    /**
     * Kept so a test can drive the Activity's pause, stop and destroy steps.
     */
    private ActivityController<LockAdActivity> controller;

    @Rule
    public final AdServerRule server = new AdServerRule();

    /**
     * The fill fields are static and outlive a test. Resetting them keeps one test's fill from
     * reaching the next.
     */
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
        // The test expects LockAdView to be the first child of the content frame.
        return (LockAdView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Returns the message texts only, in the order they were logged.
     */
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
        // With every fill field null, the round is expected to log exactly one onFailedAd, hide
        // the view and leave it with no children.
        assertTrue(AdServerRule.idleUntil(() -> events().contains("onFailedAd()")));
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(List.of("onFailedAd()"), events());
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void filledNetworkShowsAloneAndTnkRefreshesAt300Seconds() throws Exception {
        NativeAdItem.fillDescription = "TNK ad";
        LockAdView view = start();
        assertTrue(AdServerRule.idleUntil(() -> view.tnkAdView != null));
        assertEquals(1, view.getChildCount());
        assertSame(view.tnkAdView, view.getChildAt(0));
        assertEquals("TNK ad", ((TextView) view.tnkAdView.findViewById(R.id.txt_title)).getText().toString());
        view.tnkAdView.performClick();
        assertEquals(List.of("onAdClicked()"), events());

        // Idling one REFRESH_SECONDS interval leaves the count at 0. Idling the remaining 300 −
        // REFRESH_SECONDS seconds brings it to 1. Together this shows a shown TNK ad refreshes at
        // 300 seconds in total, not at REFRESH_SECONDS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(LockAdView.REFRESH_SECONDS));
        assertEquals(0, view.totalRefreshCount);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300 - LockAdView.REFRESH_SECONDS));
        assertEquals(1, view.totalRefreshCount);
    }

    @Test
    public void refreshLoadsTheShownNetworkAgainUntilStopped() throws Exception {
        MoPubNative.fillTitle = "MoPub ad";
        LockAdView view = start();
        assertTrue(AdServerRule.idleUntil(() -> view.mopubAdView != null));
        View first = view.mopubAdView;
        assertEquals(List.of("onReceivedAd(true)"), events());

        // A MoPub ad refreshes after REFRESH_SECONDS: both counters step to 1, a new MoPub view
        // replaces the first, and only one child remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(LockAdView.REFRESH_SECONDS));
        assertEquals(1, view.totalRefreshCount);
        assertEquals(1, view.refreshCycleCount);
        assertNotSame(first, view.mopubAdView);
        assertEquals(1, view.getChildCount());

        // A refresh starts a whole new round: without fill it ends back at MoPub.
        MoPubNative.fillTitle = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(LockAdView.REFRESH_SECONDS));
        assertTrue(AdServerRule.idleUntil(() -> events().contains("onFailedAd()")));
        // The failed round is expected to leave adOrderIndex on MoPub's slot in AD_ORDER.
        assertEquals(LockAdView.TYPE_MOPUB, LockAdView.AD_ORDER[view.adOrderIndex]);

        // After destroy, three more intervals add no refresh. The count stays at 2: the refresh
        // above plus the failed round.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3 * LockAdView.REFRESH_SECONDS));
        assertEquals(2, view.totalRefreshCount);
    }

    /**
     * server.put is called with empty content only for the file it returns. A real PNG from the
     * assets is then written there so the image decodes.
     */
    private void putImage(String hostAndPath) throws Exception {
        Files.write(server.put(hostAndPath, "").toPath(), Files.readAllBytes(Paths.get("src/main/assets/adlib/dravibex_btn_close.png")));
    }

    /**
     * n keeps each campaign's show and download URLs and its ViewDesc title apart. type is
     * "install" or "click".
     */
    private static String campaign(String type, String app, int n) {
        return "{\"AdType\":\"" + type + "\",\"AppPackage\":\"" + app + "\",\"AppShowUrl\":\"http://ad.focusm.kr/show/" + n
                + "?type=\",\"AppDownloadUrl\":\"http://ad.focusm.kr/down/" + n + "?type=\",\"AppIcon\":\"http://cdn.example/icon.png\","
                + "\"addImage\":\"http://cdn.example/desc.png\",\"ViewDesc\":\"Campaign " + n + "\"}";
    }

    @Test
    public void ptsChargeAdShowsUnusedCampaignsFromTheListFetchedEvery30Refreshes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.installed.app";
        // com.installed.app is installed, and campaign 1 is an install campaign for it. Campaign
        // 2's show answer is "20". With this setup, the first title expected is Campaign 3, whose
        // show answer is "10".
        shadowOf(context.getPackageManager()).installPackage(installed);
        server.put("ad.focusm.kr/service/freeList_URL.php", "{\"ResultCode\":\"1\",\"Campaigns\":[" + campaign("install", "com.installed.app", 1)
                + "," + campaign("click", "a.b", 2) + "," + campaign("click", "a.c", 3) + "," + campaign("install", "a.d", 4) + "]}");
        server.put("ad.focusm.kr/show/2", "{\"ResultCode\":\"20\"}");
        server.put("ad.focusm.kr/show/3", "{\"ResultCode\":\"10\"}");
        putImage("cdn.example/icon.png");
        putImage("cdn.example/desc.png");

        LockAdView view = start();
        assertTrue(AdServerRule.idleUntil(() -> view.ptsChargeView != null));
        assertEquals("Campaign 3", ((TextView) view.ptsChargeView.findViewById(R.id.txt_title)).getText().toString());
        // The "?" is escaped because the argument is a regex; the list is fetched over HTTPS with
        // a query string.
        assertTrue(server.requested("GET https://ad.focusm.kr/service/freeList_URL.php\\?.*"));
        assertEquals(List.of("onReceivedAd(true)"), events());
        // A successful receive is expected to store a nonzero time under this preference key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getLong("pref_key_long_last_charge_ad_received", 0) > 0);
        view.ptsChargeView.performClick();
        assertEquals(List.of("onReceivedAd(true)", "onAdClicked()"), events());
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        // The click opens the campaign's download URL. The URL ends in "?type=", and the expected
        // value has charge, then puid2 set to ANDROID_ID, then adid set to the advertising id,
        // appended after it.
        assertEquals("http://ad.focusm.kr/down/3?type=charge&puid2=device-1&adid=" + adId,
                shadowOf((Application) context).getNextStartedActivity().getDataString());

        // The list now answers "0", yet the next refresh still shows Campaign 4. The list is not
        // fetched again on every refresh.
        server.put("ad.focusm.kr/service/freeList_URL.php", "{\"ResultCode\":\"0\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(LockAdView.REFRESH_SECONDS));
        assertTrue(AdServerRule.idleUntil(() -> "Campaign 4".equals(((TextView) view.ptsChargeView.findViewById(R.id.txt_title)).getText().toString())));

        // Setting the count to 29 makes the next refresh the 30th. The test expects the list to be
        // fetched again then: the "0" answer is kept in campaignResponse, the round fails, and the
        // view hides.
        view.refreshCycleCount = 29;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(LockAdView.REFRESH_SECONDS));
        assertTrue(AdServerRule.idleUntil(() -> events().contains("onFailedAd()")));
        assertEquals("0", view.campaignResponse.ResultCode);
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void adlibNativeBannerShowsOnceItsImagesAreCachedAndItsBannerLoads() throws Exception {
        // The config answer names the native ad URL that the next request goes to.
        server.put("ads.sdk.example/config/lockscreen-media-key", "{\"native_url\":\"http://ads.sdk.example/ad/native\"}");
        server.put("ads.sdk.example/ad/native", "{\"result\":\"0\",\"data\":{\"ads\":[{\"type\":1,\"imp\":\"http://ads.sdk.example/imp\","
                + "\"clk\":\"http://ads.sdk.example/clk\",\"contents\":{\"icon\":\"http://cdn.example/icon.png\",\"title\":\"t\","
                + "\"subtitle\":\"s\",\"desc\":\"d\",\"width\":320,\"height\":60,\"banner\":\"http://cdn.example/banner.png\","
                + "\"bgcolor\":\"#ffffff\",\"main\":\"http://cdn.example/main.png\"}}]}}");
        // banner.png is left unserved for now, so only the icon and main images can be cached.
        putImage("cdn.example/icon.png");
        putImage("cdn.example/main.png");
        LockAdView view = start();
        // The first answer only caches the ad's images: it counts as an error and the round goes on.
        assertTrue(AdServerRule.idleUntil(() -> events().contains("onFailedAd()")));
        assertTrue(AdServerRule.idleUntil(() -> AdPlatform.getInstance().hasCachedImage("http://cdn.example/icon.png")
                && AdPlatform.getInstance().hasCachedImage("http://cdn.example/main.png")));
        // Without its banner image the ad is passed over too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(LockAdView.REFRESH_SECONDS));
        // The second round also fails because the banner URL still answers 404.
        assertTrue(AdServerRule.idleUntil(() -> events().size() == 2));
        assertEquals(List.of("onFailedAd()", "onFailedAd()"), events());

        // Once the banner is served, the third round is expected to add adlibBannerImage to the
        // view.
        putImage("cdn.example/banner.png");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(LockAdView.REFRESH_SECONDS));
        assertTrue(AdServerRule.idleUntil(() -> view.adlibBannerImage.getParent() == view));
        assertEquals("onReceivedAd(true)", events().get(2));
        // The ad's "height": 60 is expected as 60 dp converted to pixels for the banner's layout
        // height.
        assertEquals(DeviceUtils.PxFromDp(view.getContext(), 60), view.adlibBannerImage.getLayoutParams().height);
        view.adlibBannerImage.performClick();
        // A click opens the ad's clk URL.
        assertEquals("http://ads.sdk.example/clk", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals("onAdClicked()", events().get(3));
    }
}
