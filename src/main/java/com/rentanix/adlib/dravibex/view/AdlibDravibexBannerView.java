/*
 * Hosts engine-driven ad content inside a LinearLayout: a TouchAdView renders it, and a
 * DravibexView overlay carries the close, replay and sound buttons. Flags decide which buttons
 * appear and whether sound plays. Two main-looper handlers split the work: engineHandler starts
 * playback on message 100 and lays out the buttons on message 200, while stateHandler turns the
 * loader's state number into an error trigger. Commands reach the engine only through
 * sendToEngine, which does nothing once touchAdView is null. Events leave only through
 * fireTrigger, which does nothing without a listener.
 */
package com.rentanix.adlib.dravibex.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDLoader;

import kr.dravibex.AdEnums;
import kr.dravibex.AdEnums.AdType;
import kr.dravibex.AdEnums.ContentsEventCode;
import kr.dravibex.ErrorListener;
import kr.dravibex.DravibexView;
import kr.dravibex.TouchAdView;
import kr.dravibex.TriggerListener;
import kr.dravibex.engine.OrientationSensor;
import kr.dravibex.engine.SoundRecorder;
import kr.dravibex.engine.ValueListener;

/**
 * Package-private fields are read and written directly by EngineNotifyListener and
 * ContentsTimeoutTask in the same package, so their meaning is shared across those classes.
 */
public class AdlibDravibexBannerView extends LinearLayout implements ErrorListener
{
    public TriDLoader loader;
    private TriggerListener triggerListener;
    public Context context;
    public String adKey = "";
    public String adTag = "";
    public TouchAdView touchAdView;
    public RelativeLayout contentLayout;

    /**
     * Set by the engine's play/tap or play/ready event; ContentsTimeoutTask fires a content error
     * if it is still false when that task runs.
     */
    boolean contentsReady = false;
    /**
     * Last layout type and value; sendScreenLayout overwrites both, and message 100 and replay
     * resend them. Any type other than ICON, BANNER or VIRTUAL is sent as FULL.
     */
    String contentsType = "FULL";
    String contentsValue = "";
    /**
     * Prefix of the reply to the engine's getDataPath request, to which "&engineData=data.json" is
     * appended.
     */
    public String dataPath = "";

    public DravibexView dravibexView;
    public boolean contentsViewTop = true;
    OrientationSensor orientationSensor;
    SoundRecorder soundRecorder;
    Handler engineHandler;
    public Handler stateHandler;

    OnNotifyListener notifyListener;

    /**
     * True once buttons have been requested; a layout event re-places them only while this is set,
     * and a replay clears it until message 200 arrives again.
     */
    boolean buttonShown = false;
    /**
     * Chosen from the ringer mode when play starts; vibrateMode only picks the vibrate icon, while
     * soundOff, like mediaMute, makes the engine's sound value off.
     */
    boolean vibrateMode = false;
    boolean soundOff = false;

    /**
     * Host-set mute that forces the engine's sound off without changing the sound icon.
     */
    boolean mediaMute = false;
    AdEnums.CloseMode closeMode = AdEnums.CloseMode.ALL;
    AdType adType = AdType.INTERSTITIAL;
    /**
     * Second number of the engine's last layout event, passed to layoutButtons as the buttons'
     * vertical position.
     */
    float layoutY = 0f;

    /**
     * Guards the one-time resize of touchAdView to fill its parent on the first ready event.
     */
    public boolean contentsAttached = false;

    public AdlibDravibexBannerView(Context context)
    {
        super(context);

        this.context = context;
        
        // Bound to the main looper so button and view calls triggered from engine callbacks run on
        // the UI thread.
        engineHandler = new Handler(Looper.getMainLooper()) {
        	public void handleMessage (Message aMsg) {
        		switch (aMsg.what)
        		{
            		// Sent once by the ready event. With no touchAdView there is nothing to play,
            		// so the content is closed with an error instead.
            		case 100:
            			// engine is ready: start playback
            			if (touchAdView == null)
            			{
            				fireTrigger(ContentsEventCode.FORCE_CLOSE_CONTENTS_ERROR);
            			}
            			else
            			{
            				sendToEngine("action", "play");
	                    	// Sound is on only when neither soundOff nor mediaMute is set; e.g. a
	                    	// normal ringer with mediaMute true still sends off.
	                    	sendToEngine("sound", (soundOff || mediaMute) ? "off" : "on");

	                    	// Layout is sent after play with the view's current width and height,
	                    	// then the host is told play was requested.
	                    	sendScreenLayout(contentsType, contentsValue);
	            			fireTrigger(ContentsEventCode.PLAY_REQUEST);
            			}
                    	break;
            		// Sent 3200 ms after ready or a replay. DISABLE shows no buttons and clears
            		// buttonShown; CLOSE_EXCEPT skips close; CLOSE_ONLY skips replay and sound.
            		// Close is set for INTERSTITIAL, INTERSTITIAL_OLD and HOME_SECTION, replay and
            		// sound only for the two interstitial types.
            		case 200:
            			// show the menu buttons
                        buttonShown = true;

                        if (dravibexView != null)
                        {
                            if (closeMode == AdEnums.CloseMode.DISABLE)
                                buttonShown = false;
                            else 
                            {
                                if (closeMode != AdEnums.CloseMode.CLOSE_EXCEPT) {
                                    if (adType == AdType.INTERSTITIAL || adType == AdType.INTERSTITIAL_OLD || adType == AdType.HOME_SECTION)
                                    {
                                        dravibexView.setClosePath("adlib/dravibex_btn_close.png");
                                    }
                                }
                                if (closeMode != AdEnums.CloseMode.CLOSE_ONLY) {
                                    if (adType == AdType.INTERSTITIAL || adType == AdType.INTERSTITIAL_OLD)
                                    {
                                        dravibexView.setReplayPath("adlib/dravibex_btn_replay.png");
                                        updateSoundButton();
                                    }
                                }
                                dravibexView.layoutButtons(layoutY);
                            }
                        }
            			break;
        		}
        	}
        };

        // Reads loader on every message, so loader must be set before anything is posted here; the
        // message itself is ignored.
        stateHandler = new Handler(Looper.getMainLooper()) {
        	public void handleMessage (Message aMsg) {
        		int errCode = loader.getState();
        		// states 0 and 1 are not errors
        		if (errCode != 0 && errCode != 1)
                {
                    // States 2 to 6 each map to their own trigger; any other state besides 0 and
                    // 1, negatives included, gets ERROR_DLL_9.
                    switch (errCode)
                    {
                        case 2:
                            fireTrigger(ContentsEventCode.FORCE_CLOSE_ENGINE_ERROR);
                            break;
                        case 3:
                            fireTrigger(ContentsEventCode.ERROR_DLL_1);
                            break;
                        case 4:
                            fireTrigger(ContentsEventCode.ERROR_DLL_2);
                            break;
                        case 5:
                            fireTrigger(ContentsEventCode.ERROR_DLL_3);
                            break;
                        case 6:
                            fireTrigger(ContentsEventCode.ERROR_DLL_4);
                            break;
                        default:
                            fireTrigger(ContentsEventCode.ERROR_DLL_9);
                            break;
                    }
                }
        	}
        };
    }

    public void onPause()
    {
        if (touchAdView != null)
        {
            touchAdView.onPause();
        }
    }

    public void onResume()
    {
        if (touchAdView != null)
        {
            touchAdView.onResume();

            // Focus is regained if lost and a frame is requested, then the button overlay is
            // redrawn.
            if (!touchAdView.isFocused())
            {
                touchAdView.requestFocus();
            }
            touchAdView.requestRender();
        }
        if (dravibexView != null)
        {
            dravibexView.redraw();
        }
    }

    /**
     * Releases the view, drops a pending replay's show-buttons message and stops the sensors, and
     * clears the listener so later events fire no triggers.
     */
    public void onDestroy()
    {
        if (engineHandler != null)
        {
            engineHandler.removeMessages(200);
        }
        if (touchAdView != null)
        {
            touchAdView.release();
            // Nulling touchAdView turns later sendToEngine calls and sensor readings into no-ops.
            touchAdView = null;
        }
        stopSoundRecorder();
        stopOrientation();
        triggerListener = null;
    }

    /**
     * Stores the ad type's string as contentsType, which sendScreenLayout matches against ICON,
     * BANNER and VIRTUAL; the type also decides which buttons appear.
     */
    public void setContentsType(AdType adType, String value)
    {
        this.adType = adType;
        contentsType = adType.getValue();
        contentsValue = value;
    }

    /**
     * Icon priority is vibrate mode, then soundOff, else sound on; mediaMute affects only the
     * engine value. The engine is told even when no overlay exists.
     */
    final void updateSoundButton()
    {
        String path = vibrateMode? "adlib/dravibex_vib_mode.png" :
            soundOff? "adlib/dravibex_sound_off.png" :
            "adlib/dravibex_sound_on.png";
        
        if (dravibexView != null)
        	dravibexView.setSoundPath(path);

        sendToEngine("sound", (soundOff || mediaMute) ? "off" : "on");
    }

    public void setDravibexLister(TriggerListener dravibexListener)
    {
        this.triggerListener = dravibexListener;
    }

    public void setNotifyListener(OnNotifyListener notifyListener)
    {
        this.notifyListener = notifyListener;
    }

    public void setDravibexMenuState(AdEnums.CloseMode closeMode)
    {
        this.closeMode = closeMode;
    }

    public void setContentsViewTop(boolean isContentsTop)
    {
        contentsViewTop = isContentsTop;
    }

    /**
     * Builds a comma list from type, value and the view's current pixel size. E.g. BANNER with
     * value v at 720 by 200 gives BANNER,v,720,200; ICON appends 1,1,0.3,0.3; any other type gives
     * FULL,720,200 and drops the value. Before layout both sizes are 0.
     */
    final void sendScreenLayout(String type, String value)
    {
        contentsType = type;
        contentsValue = value;

        int width = getWidth();
        int height = getHeight();
        
        String screenLayout;

        if (type.equals("ICON")) {
            screenLayout = String.format("%s,%s,%s,%s,1,1,0.3,0.3", type, value, String.valueOf(width), String.valueOf(height));
        }
        else if (type.equals("BANNER")) {
            screenLayout = String.format("%s,%s,%s,%s", type, value, String.valueOf(width), String.valueOf(height));
        }
        else if (type.equals("VIRTUAL")) {
            screenLayout = String.format("%s,%s,%s,%s", type, value, String.valueOf(width), String.valueOf(height));
        }
        else {
            screenLayout = String.format("FULL,%s,%s", String.valueOf(width), String.valueOf(height));
        }
        sendToEngine("screenLayout", screenLayout);
    }

    public void setMediaMute(boolean mediaMute)
    {
    	this.mediaMute = mediaMute;
    }

    /**
     * Feeds sensor readings to the engine under its own keys: ORIENTATION as gyro, ROTATION_VECTOR
     * as setSensorRotation, MIC as decibel. Other actions are ignored, and readings are dropped
     * after touchAdView is released.
     */
    ValueListener valueListener = new ValueListener() {

        @Override
        public void onValue(String action, String value) {
            if (touchAdView != null)
            {
                if (action.equals("ORIENTATION"))
                {
                    sendToEngine("gyro", value);
                }
                else if (action.equals("ROTATION_VECTOR"))
                {
                    sendToEngine("setSensorRotation", value);
                }
                else if (action.equals("MIC"))
                {
                    sendToEngine("decibel", value);
                }
            }
        }
        
    };

    
    /**
     * Unregisters and drops the sensor; each place that creates a sensor calls this first, so at
     * most one is registered.
     */
    final void stopOrientation()
    {
        if (orientationSensor != null)
        {
            orientationSensor.unregister();
            orientationSensor = null;
        }
    }
    
    final void stopSoundRecorder()
    {
        if (soundRecorder != null)
        {
            soundRecorder.stop();
            soundRecorder = null;
        }
    }
    

    /**
     * Every event to the host passes through here; once onDestroy clears the listener it does
     * nothing.
     */
    public final void fireTrigger(ContentsEventCode code)
    {
        if (triggerListener != null)
        {
            triggerListener.onTrigger(code);
        }
    }

    public final void sendToEngine(String key, String content) {
        if(touchAdView != null) {
        	touchAdView.notify(key, content);
        }
    }


    /**
     * Codes are handled as close (0), replay (1) and sound (2); any other code is ignored.
     */
    @Override
    public final void onError(int errCode) {
        switch (errCode)
        {
            case 0:
                // close button
                fireTrigger(ContentsEventCode.CLOSE_BUTTON);
                break;
            case 1:
                // replay button
                if (dravibexView != null && engineHandler != null)
                {
                    // Buttons are hidden and message 200 restarted, so they return 3200 ms after
                    // this replay rather than on an earlier timer.
                    buttonShown = false;
                    dravibexView.clearButtons();

                    if (engineHandler.hasMessages(200)) {
                    	engineHandler.removeMessages(200);
                    }

                    engineHandler.sendEmptyMessageDelayed(200, 3200L);
                }

                // Replay resends sound state and layout in the same order as the first play, then
                // tells the host.
                sendToEngine("Replay", "");
                sendToEngine("sound", (soundOff || mediaMute) ? "off" : "on");

                sendScreenLayout(contentsType, contentsValue);
                fireTrigger(ContentsEventCode.REPLAY);
                break;
            case 2:
                // sound button
                vibrateMode = false;
                soundOff = !soundOff;
                updateSoundButton();
                if (dravibexView != null) dravibexView.redraw();
                break;
        }
    }
}
