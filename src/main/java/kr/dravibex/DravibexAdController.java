/*
 * Drives one 3D ad from request to teardown and reports its progress to an AdEventListener. loadAd
 * checks the device, clears per-load state and starts an AdlibManagerCore with a fresh
 * MessageHandler. handleAdResponse reads the ad JSON into report URLs and an action rule table.
 * onReady builds or reuses the DravibexLayout and lays it out through refreshView. onTrigger then
 * reacts to content events by sending HTTP GET reports, opening links or the dialer, counting
 * button presses and tearing down through stopAd, reset or terminate, which all share this
 * object's mutable fields.
 */
package kr.dravibex;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.util.HttpRequest;
import com.rentanix.adlib.util.LogUtil;

import kr.dravibex.core.exception.EngineException;
import kr.dravibex.core.exception.EngineLoadException;
import kr.dravibex.core.exception.EngineValidationException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DravibexAdController implements ReadyListener, TriggerListener {

    /**
     * Only one instance is kept: startEngine destroys the previous one before creating the next,
     * and reset destroys it and sets it to null.
     */
    AdlibManagerCore adView;

    protected Context context;
    protected Activity activity = null;

    protected FrameLayout frameLayout;

    protected String adlibKey = null;
    protected AdEnums.AdType adType = null;
    protected AdEventListener adListener = null;
    protected AdEnums.CloseMode menuState = AdEnums.CloseMode.CLOSE_ONLY;

    private String impressionUrl = null;
    private String viewUrl = null;
    private String interactionUrl = null;
    private String expandUrl = null;
    private String pickyValue = "";
    protected String packageType = null;

    /**
     * Set back to 0 by sendImpression and by each LOADING_REQUEST trigger.
     */
    int idleCounter = 0;
    /**
     * Defaults to 3 and is replaced by the response's "cg_time" when that key holds an int.
     */
    int cgTime = 3;
    private TimerTask elapsedTask = null;
    private Timer elapsedTimer = null;

    boolean clicked = false;
    /**
     * Total button count at which countInteraction sends the view report; defaults to 1 and is
     * replaced by "cg_ircnt" when present.
     */
    private int interactionLimit = 1;
    /**
     * Ten per-button counters: button index "01" uses slot 0 and "10" uses slot 9, matching the
     * {IDX01}..{IDX10} placeholders that stopAd fills.
     */
    private int[] interactionCounts = new int[10];
    /**
     * Becomes true once any button has been counted; stopAd then sends the interaction report and
     * clears it.
     */
    private boolean interactionPending = false;
    private JSONObject ruleJson = null;
    private String startTime = null;
    private String endTime = null;

    /**
     * Gives 14-digit local timestamps for the {START} and {END} placeholders; startTime is set on
     * the first PLAY_REQUEST and endTime on each sendImpression.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    protected DownloadListener engineCallback;
    protected DravibexAdLoader engineLoader = null;
    protected TriggerListener triggerReceiver = null;
    protected OnNotifyListener notifyListener = null;
    protected Handler handler = null;

    protected DravibexLayout dravibexView;
    protected boolean impressionReady = false;
    protected boolean clickedFlag = false;

    boolean testMode = false;
    boolean soundFlag = false;
    boolean engineFlag = false;

    private boolean contentsViewTop = true;

    protected String pakPath = "";
    protected String menuPosition = "NONE";
    protected float floatingX = 0.3f;
    protected float floatingY = 0.3f;
    protected float scaleValue = 1.5f;

    protected boolean screenVisible = false; // 화면보임 여부
    protected boolean configured = false;
    protected boolean loadingRequested = false;
    protected boolean loadingFlag = false;

    /**
     * Set by LOADING_COMPLETE. While it is true, terminate emits FORCED_CLOSE and stopAd(true)
     * emits TERMINATED, then clears it.
     */
    protected boolean forcedCloseFlag = false;
    boolean responseReceived = false;

    /**
     * Gates both showIfReady and the automatic refreshView at the end of onReady.
     */
    protected boolean showEnabled = true;
    /**
     * Copied into the loader's requested field on every requestEngineLoad and cleared by reset.
     */
    protected boolean resetFlag = false;

    protected boolean removeSoundFlag = false;

    public DravibexAdController(Context context) {
        this.bindContext(context);

    }

    public DravibexAdController(Context context, FrameLayout view) {
        this.bindContext(context);
        frameLayout = view;

    }

    private void bindContext(Context context) {
        this.context = context;

        EngineSupportChecker.getInstance().initEngineFlag(context);

        // A context that is not an Activity leaves activity null, so refreshView skips its
        // UI-thread step and removeDravibexView does nothing.
        try {
            this.activity = (Activity) context;
        } catch (Exception e) {
            this.activity = null;
            LogUtil.getInstance().exception(this.getClass(), e);
        }
    }

    /**
     * The 1500 ms TimeoutTask is posted with new Handler(), so it runs on the calling thread's
     * Looper, and only when a handler already exists. onResume is repeated only when screenVisible
     * is true, so a new core matches the current screen state.
     */
    private void startEngine(String adId) {

        if (adView != null) {
            adView.onDestroy(context);
            adView = null;
        }

        configured = false;

        if(handler != null) new Handler().postDelayed(new TimeoutTask(this), 1500);

        adView = new AdlibManagerCore(adId, handler, engineCallback);
        adView.setAdlibTestMode(testMode);
        adView.setSoundEnabled(soundFlag);

        adView.onCreate(context);
        if (screenVisible) {
            adView.onResume(context);
        }

    }

    /**
     * Only sets the field; the mode reaches the view in onReady, so a later change does not affect
     * an existing view until onReady runs again.
     */
    public void setCloseButton(boolean isShow) {
        if(isShow) {
            this.menuState = AdEnums.CloseMode.CLOSE_ONLY;
        } else {
            this.menuState = AdEnums.CloseMode.DISABLE;
        }
    }

    public void setDravibexMenuState(AdEnums.CloseMode menuState) {
        this.menuState = menuState;
    }

    /**
     * The mode is stored in every case so the next startEngine applies it; a live core is also
     * updated at once.
     */
    public void setTestMode(boolean mode) {

        if (adView == null) {
            this.testMode = mode;
            return;
        } else {
            adView.setAdlibTestMode(mode);
            this.testMode = mode;
        }

    }

    public void setAdListener(AdEventListener adListener) {
        this.adListener = adListener;
    }

    public String getAdlibKey() {
        return this.adlibKey;
    }

    protected void onResume() {
        if(dravibexView != null) dravibexView.onResume();
    }

    protected void onPause() {
        if(dravibexView != null) dravibexView.onPause();
    }

    /**
     * FORCED_CLOSE is sent before reset because reset clears adListener. reset then calls
     * stopAd(true), so with the flag set the listener gets FORCED_CLOSE followed by TERMINATED.
     * Clearing engineCallback means a later startEngine gets a null callback unless downloadEngine
     * sets a new one.
     */
    protected final void terminate() {

        if(this.forcedCloseFlag) {
            this.notifyEvent(AdEnums.AdEventType.FORCED_CLOSE);
        }

        this.reset();
        this.engineCallback = null;
    }

    protected final void reset() {
        // stopAd runs first, while interactionUrl and adListener are still set, so the pending
        // interaction report and the TERMINATED status can still go out.
        this.stopAd(true);
        if (adView != null) {
            adView.onDestroy(context);
            adView = null;
        }

        this.resetFlag = false;
        // The key becomes an empty string rather than null.
        this.adlibKey = "";
        this.adType = null;
        this.impressionUrl = null;
        this.viewUrl = null;
        this.interactionUrl = null;
        this.expandUrl = null;
        this.pickyValue = "";
        this.adListener = null;
        this.triggerReceiver = null;
        this.notifyListener = null;
        this.handler = null;

        cancelTimer();

    }

    /**
     * With destroyEngine false, as used by loadAd for non-VIRTUAL types, the view is still paused
     * and destroyed, but forcedCloseFlag and the TERMINATED status are left alone.
     */
    protected final void stopAd(boolean destroyEngine) {
        if (interactionPending) {
            try {
                if (interactionUrl != null) {
                    String reportUrl = interactionUrl;
                    // Slots 0-8 fill the two-digit placeholders {IDX01}..{IDX09} and slot 9 fills
                    // {IDX10}; e.g. counts [2,0,...,0,1] put 2 in {IDX01} and 1 in {IDX10}.
                    for (int i = 0; i < interactionCounts.length; i++) {
                        if (i < 9)
                            reportUrl = reportUrl.replace("{IDX0" + (i + 1) + "}",
                                    interactionCounts[i] + "");
                        else
                            reportUrl = reportUrl.replace("{IDX" + (i + 1) + "}", interactionCounts[i] + "");
                    }
                    LogUtil.getInstance().debug(this.getClass(), "[GI] sendReport [transInteractionURL] : " + reportUrl);
                    (new HttpRequest()).request(reportUrl, null,
                            HttpRequest.HttpMethod.GET);
                }
            } catch (Exception e) {
                LogUtil.getInstance().exception(this.getClass(), e);
            }
            // The pending flag is cleared even when the URL is missing or the request throws, so
            // the report is attempted at most once per pending state.
            interactionPending = false;
        }

        if(this.dravibexView != null) {
            this.dravibexView.onPause();
            this.dravibexView.onDestroy();
        }

        try {
            // Cleanup is posted to the main Looper, so it runs after the current main-thread work
            // and not within this call.
            new Handler(Looper.getMainLooper()).post(new CleanupRunnable(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(destroyEngine && this.forcedCloseFlag) {
            this.notifyStatusChange(AdEnums.AdStatus.TERMINATED);
            this.forcedCloseFlag = false;
        }

    }

    /**
     * Unlike loadAd, this runs no device checks and does not replace the handler; the listener is
     * wrapped so events pass through this controller first.
     */
    protected void downloadEngine(String adlibKey, DownloadListener downloadListener) {

        this.engineCallback = new DownloadForwarder(this, downloadListener);
        startEngine(adlibKey);

    }

    /**
     * When called on the UI thread, runOnUiThread runs FinishRunnable at once; otherwise both
     * runnables are queued on the main Looper. Either way FinishRunnable comes before
     * LayoutRunnable, and without an Activity only the layout step runs.
     */
    protected final void refreshView() {

        if (this.activity != null) {
            activity.runOnUiThread(new FinishRunnable(this));
        }

        final Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new LayoutRunnable(this));
    }

    public void reloadAd() {

        if (dravibexView != null) {
            // The 300 ms delay uses the calling thread's Looper, and nothing happens before
            // onReady has created the view.
            new Handler().postDelayed(new RefreshRunnable(this), 300);
        }

    }

    protected void mediaMute(boolean mute) {
        if(dravibexView != null) dravibexView.setMediaMute(mute);
    }

    /**
     * A null context makes this return with no callback at all. The old callback is dropped, so
     * startEngine below gets a null callback. Only VIRTUAL ads do the full stop, which includes
     * the TERMINATED status.
     */
    protected void loadAd(String adId, AdEnums.AdType adType) {
        if(this.context == null) return;

        engineCallback = null;
        stopAd(adType == AdEnums.AdType.VIRTUAL);

        try {
            // Each check reports failure through its own exception type; each type maps to one
            // AdError and ends the load before any state is touched.
            EngineSupportChecker.getInstance().checkProcessor();
            EngineSupportChecker.getInstance().checkOsVersion();

            long available;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                available = EngineSupportChecker.getInstance().getAvailableBytes();
            } else {
                available = EngineSupportChecker.getInstance().getAvailableBytesLegacy();
            }
            // Loading needs at least 100 MiB (104,857,600 bytes) free; with less, it fails with
            // DRAVIBEX_NO_DISK_SPACE before any engine work starts.
            if (available < 100 * 1024 * 1024) {
                throw new EngineException("No space left on device");
            }
        } catch (EngineValidationException e) {
            notifyAdFailed(AdError.DRAVIBEX_NOT_SUPPORT_PROCESSOR);
            e.printStackTrace();
            return;
        } catch (EngineException e) {
            notifyAdFailed(AdError.DRAVIBEX_NO_DISK_SPACE);
            e.printStackTrace();
            return;
        } catch (EngineLoadException e) {
            notifyAdFailed(AdError.DRAVIBEX_NOT_SUPPORT_OS_VERSION);
            e.printStackTrace();
            return;
        }

        // Per-load state is cleared only after the checks pass, so a rejected load leaves the
        // previous ad's fields as they were.
        this.loadingFlag = false;
        this.responseReceived = false;
        this.pakPath = "";

        this.adlibKey = adId;
        this.adType = adType;
        this.viewUrl = null;

        if (this.handler != null) {
            this.handler = null;
        }

        // A new MessageHandler is installed before startEngine, so the 1500 ms timeout is always
        // scheduled on this path.
        this.handler = new MessageHandler(this);
        startEngine(adId);
    }

    /**
     * Without an ad type this fails with DRAVIBEX_NO_TYPE. The loader is created once and reused.
     * Its loading flag blocks a second load while one is running, and engineFlag only picks the
     * argument passed to load.
     */
    protected final void requestEngineLoad() {

        if (this.adType == null) {
            this.notifyAdFailed(AdError.DRAVIBEX_NO_TYPE);
            return;
        }

        if (this.engineLoader == null) {
            this.engineLoader = new DravibexAdLoader(this.context, this, this);
        }

        this.engineLoader.requested = this.resetFlag;
        DravibexAdLoader loader = this.engineLoader;
        if (!this.engineFlag) {
            if (!loader.loading) {
                loader.loading = true;
                loader.adType = this.adType;
                loader.load(false);
            }
        } else {
            if (!loader.loading) {
                loader.loading = true;
                loader.adType = this.adType;
                loader.load(true);
            }
        }
    }

    /**
     * Returns a status string. "0" means engine path and pak_path are present and the view is
     * ready. "1" means either one is missing. "3" means both are present but the view is absent or
     * not ready. "5" means parsing failed, for example with no "ad" object, no "imp" string or a
     * non-JSONObject argument.
     */
    public final String handleAdResponse(Object responseObj) {

        String result = "";
        try {
            JSONObject json = (JSONObject)responseObj;
            JSONObject resAd = json.getJSONObject("ad");

            // Optional fields sit in their own try blocks, so a missing key keeps the previous
            // value; e.g. with no "cg_time", cgTime stays 3.
            try {
                this.cgTime = resAd.getInt("cg_time");
            } catch (Exception e) {

            }
            try {
                this.interactionLimit = resAd.getInt("cg_ircnt");
            } catch (Exception e) {

            }

            // "imp" is the one required field; without it the outer catch gives "5".
            this.impressionUrl = resAd.getString("imp");

            try {
                this.ruleJson = resAd.getJSONObject("rule");
            } catch (Exception e) {

            }

            try {
                this.viewUrl = resAd.getString("view");
            } catch (Exception e) {

            }

            try {
                this.interactionUrl = resAd.getString("interaction");
            } catch (Exception e) {

            }

            if(!resAd.isNull("expand"))
                this.expandUrl = resAd.getString("expand");

            if(!resAd.isNull("pkg_type"))
                this.packageType = resAd.getString("pkg_type");

            if(!resAd.isNull("picky"))
                this.pickyValue = resAd.getString("picky");

            if(!json.isNull("pak_path")) {
                this.pakPath = json.getString("pak_path");
            }

            String enginePath = AdlibConfig.getInstance().getEnginePath();
            LogUtil.getInstance().debug(this.getClass(), "i ver >>> 1127");
            LogUtil.getInstance().debug(this.getClass(), "i path >>> " + enginePath);
            LogUtil.getInstance().debug(this.getClass(), "i pakpath >>> " + json.optString("pak_path", null));

            if (enginePath == null || json.optString("pak_path", null) == null) {
                result = "1";
            } else {
                if (this.dravibexView != null
                        && this.dravibexView.isReady()) {
                    result = "0";
                } else {
                    result = "3";
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance()
                    .exception(this.getClass(), e);

            result = "5";
        }

        // Every result other than "0" tears the ad down through terminate, which also clears the
        // URLs just parsed.
        if(!result.equals("0")) {
            terminate();
        }

        return result;

    }

    protected final void notifyAdFailed(AdError error) {

        // Clearing loadingFlag makes any later showContents return without showing anything.
        this.loadingFlag = false;

        if(this.adListener != null) {
            this.adListener.onFailedToReceiveAd(error);
        }

    }

    private void notifyStatusChange(AdEnums.AdStatus status) {

        if(this.adListener != null) {
            this.adListener.onChangeStatus(status);
        }

    }

    private void notifyEvent(AdEnums.AdEventType eventType) {

        if(this.adListener != null) {
            this.adListener.onReceiveEvent(eventType);
        }

    }

    // Sends the view report: type 0 fills in the interaction count, type 1 the elapsed duration.
    protected final void sendImpression(int type, int value) {

        // The counter is reset before the checks, so it is zeroed even when no report is sent.
        idleCounter = 0;
        try {
            // If impressionReady is false or viewUrl is null, the early return also skips
            // cancelTimer at the end, so the elapsed timer keeps running.
            if (!impressionReady) {
                LogUtil.getInstance().error(this.getClass(), "Failed to send 3D Ad impression.");
                return;
            }

            String sReport = viewUrl;

            if (viewUrl == null)
                return;

            endTime = dateFormat.format(new Date());

            if (startTime != null)
                sReport = sReport.replace("{START}", startTime + "");

            if (endTime != null)
                sReport = sReport.replace("{END}", endTime + "");

            // Any type other than 0 or 1 sends the URL with its {IRCNT} and {DURATION}
            // placeholders unfilled.
            switch (type) {
                case 0: // 클릭 회수로 로그 보냄
                    sReport = sReport.replace("{IRCNT}", value + "");
                    break;
                case 1: // 경과 시간으로 로그 보냄
                    sReport = sReport.replace("{DURATION}", value + "");
                    break;
            }

            if (sReport == null)
                return;

            LogUtil.getInstance().debug(this.getClass(), "[GI] sendReport [" + type + "] : " + sReport);

            (new HttpRequest()).request(sReport, null, HttpRequest.HttpMethod.GET);

        } catch (Exception e) {
            LogUtil.getInstance().exception(this.getClass(), e);
        }

        // The elapsed timer is stopped only after a report was built or an exception was logged.
        cancelTimer();
    }

    /**
     * Maps the ad type to a numeric code for openClickUrl, e.g. BANNER gives 5 and FLOATING gives
     * 100. A null type or one not listed leaves 0, so no click is recorded or opened.
     */
    private void performClick(String url) {

        int type = 0;
        if (adType == AdEnums.AdType.FLOATING) {
            type = 100;
        } else if (adType == AdEnums.AdType.BANNER) {
            type = 5;
        } else if (adType == AdEnums.AdType.INTERSTITIAL) {
            type = 6;
        } else if (adType == AdEnums.AdType.INTRO || adType == AdEnums.AdType.LOADING) {
            type = 7;
        } else if (adType == AdEnums.AdType.HOME_SECTION) {
            type = 8;
        } else if (adType == AdEnums.AdType.VIRTUAL) {
            type = 9;
        } else if (adType == AdEnums.AdType.INTERSTITIAL_OLD) {
            type = 2;
        }

        if (type != 0) {

            clickedFlag = true;

            this.notifyEvent(AdEnums.AdEventType.CLICKED);
            com.rentanix.adlib.platform.AdPlatform.getInstance().openClickUrl(context, url, adlibKey, 4, type, 3);

        }
    }

    private void countInteraction(String index) {

        try {
            // The index is one-based; "03" increments slot 2. A non-numeric index or one outside
            // 1..10 throws, is logged, and nothing is counted.
            int position = Integer.parseInt(index);
            interactionCounts[position - 1]++;

            int cnt = 0;
            for (int i = 0; i < interactionCounts.length; i++) {
                cnt += interactionCounts[i];
            }

            // The total is recomputed across all slots, so presses on different buttons add up
            // toward the limit.
            if (cnt > 0)
                interactionPending = true;

            LogUtil.getInstance().debug(this.getClass(),
                    "interactionCnt >> " + cnt
                            + ", chkInteractionCnt >>" + interactionLimit);

            // 인터랙션 회수로 로그 보냄
            if (cnt == interactionLimit)
                sendImpression(0, cnt);

        } catch (Exception e) {
            LogUtil.getInstance().exception(this.getClass(), e);
        }
    }

    /**
     * Runs only when loadingFlag is true and a LOADING_REQUEST has set loadingRequested. The
     * package path and data value are copied into the view. An empty or null path, or no render
     * view, ends in FORCE_CLOSE_CONTENTS_ERROR instead of a load.
     */
    private void showContents() {

        if (!loadingFlag) {
            return;
        }

        if (loadingRequested) {

            if (this.dravibexView != null) {
                DravibexLayout view = this.dravibexView;
                view.adUrl = this.pakPath;
                view.dataPath = this.pickyValue;
                if (view.renderView != null && view.adUrl != null && !view.adUrl.equals("")) {
                    // A 4000 ms ContentsTimeout is started on a Timer thread. The views are added
                    // through the main Looper, while visibility and goToApp run on the calling
                    // thread.
                    Timer timer = new Timer();
                    ContentsTimeout timeoutTask = new ContentsTimeout(view);
                    new Handler(Looper.getMainLooper()).post(new AddViewsTask(view));
                    timer.schedule(timeoutTask, 4000L);
                    view.renderView.setVisibility(View.VISIBLE);
                    view.renderView.goToApp(view.adUrl, null);
                } else {
                    view.notifyTrigger(AdEnums.ContentsEventCode.FORCE_CLOSE_CONTENTS_ERROR);
                }
            } else {
             this.notifyAdFailed(AdError.INTERNAL_ERROR);
            }
        }
    }

    protected final void showIfReady() {
        if(this.showEnabled) this.showContents();
    }

    /**
     * Both references are set to null so that the next PLAY_REQUEST, which checks elapsedTask for
     * null, can start a new timer.
     */
    private void cancelTimer() {
        try {
            if (elapsedTimer != null) {
                elapsedTimer.cancel();
                elapsedTimer.purge();
                elapsedTimer = null;
            }
            if(elapsedTask != null)
                elapsedTask = null;
        } catch (Exception e) {
            LogUtil.getInstance().exception(this.getClass(), e);
        }
    }

    protected final void removeDravibexView() {

        // Only direct children of the Activity's content view are searched.
        if(this.activity == null) return;

        try {
            ViewGroup layout = (ViewGroup) activity
                    .findViewById(android.R.id.content);
            if (layout != null) {
                View child;
                for (int i = 0; i < layout.getChildCount(); i++) {
                    child = layout.getChildAt(i);
                    // The view is found by the "DravibexView" tag that onReady sets; only the first
                    // match is removed.
                    if (child != null && child.getTag() != null
                            && ((String) child.getTag()).equals("DravibexView")) {
                        layout.removeView(child);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance().debug(this.getClass(), e);
        }
    }

    /**
     * Without an engine path this fails with DRAVIBEX_NO_ENGINE. Otherwise it fills in a default
     * menu position for the type, creates or reuses the layout and applies this controller's
     * display settings to it. It lays the view out only when the view is ready and showing is
     * enabled.
     */
    @Override
    public final void onReady() {

        String adId = AdlibConfig.getInstance().getEnginePath();

        if (adId == null) {
            this.notifyAdFailed(AdError.DRAVIBEX_NO_ENGINE);
            return;
        }

        // A default is chosen only while the position is still "NONE"; INTERSTITIAL,
        // INTERSTITIAL_OLD and HOME_SECTION keep "NONE", and BANNER becomes "BOTTOM".
        if (menuPosition.equals("NONE")) {
            switch (adType) {
                case BANNER:
                    menuPosition = "BOTTOM";
                    break;
                case INTERSTITIAL:

                    break;
                case FLOATING:
                    menuPosition = AdEnums.Side.LEFT.name();
                    break;
                case INTERSTITIAL_OLD:

                    break;
                case HOME_SECTION:

                    break;
                case VIRTUAL:
                    menuPosition = AdEnums.Position.DEFAULT.getValue();
                    break;
            }
        }

        // The view is built once and reused on later onReady calls, so the notify listener and tag
        // are attached only at creation.
        if (this.dravibexView == null) {
            this.dravibexView = new DravibexLayout(this.context);
            this.dravibexView.setTag("DravibexView");
            this.dravibexView.setDravibexLister(this);
            this.dravibexView.setNotifyListener(this.notifyListener);
        }

        DravibexLayout view = this.dravibexView;
        view.adId = adId;
        // The 3D loader needs OpenGL ES 2.0 or later
        if (((ActivityManager) view.context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 131072) {
            // The 3D loader is also created only once per view.
            if (view.context != null && view.loader == null) {
                view.loader = new TriDLoader(view.context, "1127", view.stateHandler);
            }
        } else {
            view.notifyTrigger(AdEnums.ContentsEventCode.ERROR_UNSUPPORTED_OPENGL);
        }

        this.dravibexView.setDravibexMenuState(this.menuState);
        this.dravibexView.setContentsViewTop(this.contentsViewTop);
        this.dravibexView.setContentsType(this.adType, this.menuPosition, this.scaleValue, this.floatingX, this.floatingY);
        this.dravibexView.setRemoveSound(this.removeSoundFlag);

        if(this.dravibexView.isReady()
                && this.showEnabled) {
            this.refreshView();
        }

    }

    /**
     * Content events first go to triggerReceiver, even those handled here, and are ignored
     * entirely when there is no view.
     */
    @Override
    public void onTrigger(final AdEnums.ContentsEventCode code) {
        String index = null;

        LogUtil.getInstance().debug(this.getClass(), "[GI] onTrigger message : " + code.getValue() + ", result : " + code.getCode());

        if(this.dravibexView == null) return;

        if (this.triggerReceiver != null) this.triggerReceiver.onTrigger(code);

        switch (code) {
            case LOADING_REQUEST: // 구동중
                // Setting loadingRequested before showContents allows this trigger to start the
                // content when loadingFlag is already true.
                loadingRequested = true;
                showContents();
                idleCounter = 0;
                break;
            case LOADING_COMPLETE:
                this.forcedCloseFlag = true;
                break;
            case PLAY_REQUEST:
                // The impression GET goes through a StatusHandler bound to this controller. The
                // elapsed timer ticks every second after a one-second delay. It and startTime are
                // created only while no task exists, so repeated PLAY_REQUESTs keep the first
                // start time.
                try {
                    if (impressionUrl != null) {
                        // 3D시작 카운트
                        (new HttpRequest(new StatusHandler(this))).request(impressionUrl,
                                null, HttpRequest.HttpMethod.GET);
                    }
                } catch (Exception e) {
                    LogUtil.getInstance().exception(this.getClass(), e);

                }
                this.notifyStatusChange(AdEnums.AdStatus.STARTED);
                if (elapsedTask == null) {
                    elapsedTask = new TickTimerTask(this);
                    elapsedTimer = new Timer();
                    elapsedTimer.schedule(elapsedTask, 1000, 1000);
                    startTime = dateFormat.format(new Date());
                }
                break;
            case PLAY_COMPLETE:
                this.notifyStatusChange(AdEnums.AdStatus.FINISHED);
                break;
            case FORCE_CLOSE_NO_ENGINE:
            case FORCE_CLOSE_ENGINE_ERROR:
                this.notifyAdFailed(AdError.DRAVIBEX_NO_ENGINE);
                terminate();
                break;
            case FORCE_CLOSE_CONTENTS_ERROR: // 컨텐츠 재생에 실패
                this.notifyAdFailed(AdError.INTERNAL_ERROR);
                terminate();
                break;
            case CONTENTS_CLOSE:
                this.notifyEvent(AdEnums.AdEventType.CLEARED);
                // VIRTUAL ads only stop, so the key, URLs and listeners survive; every other type
                // is fully reset.
                if (adType == AdEnums.AdType.VIRTUAL) {
                    this.stopAd(true);
                    break;
                }
                this.reset();
                break;

            case CONTENTS_EXPAND_START:
                try {
                    if (expandUrl != null) {
                        LogUtil.getInstance().debug(this.getClass(),
                                "[GI] sendReport [expandURL] : " + expandUrl);
                        (new HttpRequest()).request(
                                expandUrl, null, HttpRequest.HttpMethod.GET);
                    }
                } catch (Exception e) {
                    LogUtil.getInstance().exception(this.getClass(), e);
                }

                break;
            case CONTENTS_ACTION:

                // A two-character value is a button index looked up as "idx" plus the index in the
                // response's rule object. A longer value is opened directly as a click URL. An
                // empty or null value does nothing.
                index = code.getValue();

                if (index != null && !index.equals("")) {
                    if (index.length() == 2) { // 버튼의 Index번호

                        String advrts_actn_cd = null;
                        String actn_val = null;

                        // A missing rule object or entry is logged and leaves the action code
                        // null, so the press is ignored.
                        try {
                            advrts_actn_cd = ruleJson.getJSONObject("idx"
                                    + index).getString("action_no");

                            actn_val = ruleJson.getJSONObject("idx"
                                    + index).getString("action_value");
                        } catch (Exception e) {
                            LogUtil.getInstance().exception(this.getClass(), e);
                        }

                        LogUtil.getInstance().debug(this.getClass(),
                                "[GI] performAction indexNo : " + index
                                        + ", advrts_actn_cd : " + advrts_actn_cd
                                        + ", actn_val : " + actn_val);

                        // Of the action codes, "01" clears and resets the ad, "03" opens the
                        // dialer with the value, "05" opens the value as a click link, "07" counts
                        // the press and "11" counts it and passes the value to the listener; "02",
                        // "04", "06" and any other code do nothing.
                        if (advrts_actn_cd != null) {

                            // 광고종료
                            if (advrts_actn_cd.equals("01")) {

                                // CLEARED is sent before reset because reset removes the listener.
                                this.notifyEvent(AdEnums.AdEventType.CLEARED);
                                this.reset();

                            } else if (advrts_actn_cd.equals("02")) {
                            } else if (advrts_actn_cd.equals("03")) { // 전화걸기
                                if (!actn_val.equals("")) {
                                    // NEW_TASK is set so the dial screen can start even when the
                                    // context is not an Activity.
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + actn_val)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(callIntent);
                                }
                            } else if (advrts_actn_cd.equals("04")) {
                            } else if (advrts_actn_cd.equals("05")) { // 웹페이지
                                if (!actn_val.equals("")) {
                                    this.performClick(actn_val);
                                }
                            } else if (advrts_actn_cd.equals("06")) {
                            } else if (advrts_actn_cd.equals("07")) { // 버튼카운트

                                countInteraction(index);
                            } else if (advrts_actn_cd.equals("11")) { // 버튼 카운트 +
                                // 콜백
                                countInteraction(index);

                                if (adListener != null)
                                    adListener.onReceivedInteraction(actn_val);
                            }
                        }
                    } else if (index.length() > 2) { // 지정한 uri나 UrlList
                        this.performClick(index);
                    }
                }

                break;
            case CLOSE_BUTTON:

                // CLOSED is sent before reset for the same reason, since reset clears adListener.
                this.notifyEvent(AdEnums.AdEventType.CLOSED);
                this.reset();
                break;

            // Engine load errors 1-4 and 9 only report the matching failure and do not tear down
            // the ad.
            case ERROR_DLL_1:
                this.notifyAdFailed(AdError.GPPING_ERROR_ENGINE_LOAD_1);
                break;
            case ERROR_DLL_2:
                this.notifyAdFailed(AdError.GPPING_ERROR_ENGINE_LOAD_2);
                break;
            case ERROR_DLL_3:
                this.notifyAdFailed(AdError.GPPING_ERROR_ENGINE_LOAD_3);
                break;
            case ERROR_DLL_4:
                this.notifyAdFailed(AdError.GPPING_ERROR_ENGINE_LOAD_4);
                break;
            case ERROR_DLL_9:
                this.notifyAdFailed(AdError.GPPING_ERROR_ENGINE_LOAD_9);
                break;

            case ERROR_UNSUPPORTED_OPENGL:
                this.notifyAdFailed(AdError.DRAVIBEX_UNSUPPORTED_3D);
                break;
            default:
                break;
        }

    }

}
