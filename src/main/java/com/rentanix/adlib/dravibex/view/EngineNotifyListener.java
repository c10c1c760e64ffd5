/*
 * Receives engine notifications as an action type and argument and turns them into view state
 * changes, engine replies, sensor control and host triggers. Null arguments become empty, and an
 * event with an empty type or argument is dropped. Every other event is first forwarded to the
 * view's notifyListener. The play/ready event drives startup: it marks content ready, reads the
 * ringer state and queues messages 100 and 200 on the view's engineHandler. The method returns 0
 * in every case.
 */
package com.rentanix.adlib.dravibex.view;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.util.LogUtil;

import kr.dravibex.AdEnums;
import kr.dravibex.AdEnums.AdType;
import kr.dravibex.AdEnums.ContentsEventCode;
import kr.dravibex.engine.OrientationSensor;
import kr.dravibex.engine.SoundRecorder;

public final class EngineNotifyListener implements OnNotifyListener {
	
	final AdlibDravibexBannerView view;

	public EngineNotifyListener(AdlibDravibexBannerView view)
	{
		this.view = view;
	}
	
	@Override
    public int onNotify(String actionType, String actionArg) {

        if (actionType == null)
            actionType = "";
        if (actionArg == null)
            actionArg = "";

        if (!actionType.equals("") && !actionArg.equals(""))
        {
            // Forwarded before local handling, so the listener also sees events this method
            // ignores, such as point.
            if (view.notifyListener != null)
            {
               view.notifyListener.onNotify(actionType, actionArg);
            }

            if (actionType.equals("play"))
            {
                if (actionArg.equals("tap"))
                {
                    // A tap also counts as ready, so the timeout task will not close the content,
                    // but it queues no play or button messages.
                    view.contentsReady = true;

                    // Silent gives sound off without vibrate, vibrate gives sound off with the
                    // vibrate icon, normal gives sound on; any other mode keeps the previous
                    // flags. Active music then forces soundOff, e.g. a normal ringer with music
                    // playing ends with soundOff true.
                    AudioManager am = (AudioManager)view.context.getSystemService(Context.AUDIO_SERVICE);
                    int ringerMode = am.getRingerMode();
                    if(ringerMode == AudioManager.RINGER_MODE_SILENT ) {
                        view.vibrateMode = false;
                        view.soundOff = true;
                    } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                        view.vibrateMode = true;
                        view.soundOff = true;
                    } else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                        view.vibrateMode = false;
                        view.soundOff = false;
                    }
                    if (am.isMusicActive()) {
                        view.soundOff = true;
                    }
                    // Only tap sends the sound state here; for ready it is sent later by message
                    // 100.
                    view.sendToEngine("sound", (view.soundOff || view.mediaMute) ? "off" : "on");
                }
                else if (actionArg.equals("ready"))
                {
                    // The resize happens once per view: the flag is set at once, while the resize
                    // itself is posted to the main thread.
                    if (view.contentsAttached == false)
                    {
                    	Handler hnd = new Handler(Looper.getMainLooper());
                    	hnd.post(new Runnable() {
							public void run() {
								try {
                                    // If touchAdView has no layout params or was released, the
                                    // exception here closes the content with an error.
                                    ViewGroup.LayoutParams params = view.touchAdView.getLayoutParams();
                                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                    view.touchAdView.setLayoutParams(params);
                                    view.touchAdView.invalidate();
                                } catch (Exception e) {
                                    view.fireTrigger(ContentsEventCode.FORCE_CLOSE_CONTENTS_ERROR);
                                    LogUtil.getInstance().exception(getClass(), e);
                                }
							}
                        });
                        view.contentsAttached = true;
                    }

                    view.contentsReady = true;

                    AudioManager am = (AudioManager)view.context.getSystemService(Context.AUDIO_SERVICE);
                    int ringerMode = am.getRingerMode();
                    if (ringerMode == AudioManager.RINGER_MODE_SILENT ) {
                        view.vibrateMode = false;
                        view.soundOff = true;
                    } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                        view.vibrateMode = true;
                        view.soundOff = true;
                    } else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                        view.vibrateMode = false;
                        view.soundOff = false;
                    }
                    if (am.isMusicActive()) {
                        view.soundOff = true;
                    }

                    // LOADING_COMPLETE fires before the messages are queued; message 100 then
                    // starts playback and message 200 shows the buttons 3200 ms later.
                    view.fireTrigger(ContentsEventCode.LOADING_COMPLETE);

                    view.engineHandler.sendEmptyMessage(100);
                    view.engineHandler.sendEmptyMessageDelayed(200, 3200L);
                }
                else if (actionArg.equals("end"))
                {
                    view.fireTrigger(ContentsEventCode.PLAY_COMPLETE);
                }
                else if (actionArg.equals("getDataPath"))
                {
                    // Replies with dataPath plus a suffix; e.g. dataPath p gives
                    // p&engineData=data.json.
                    view.sendToEngine("getData", view.dataPath + "&engineData=data.json");
                }
                else if (actionArg.equals("showButton"))
                {
                    // Engine-requested buttons, chosen by the same rules as the view's message 200
                    // but shown at once instead of after the delay.
                    view.buttonShown = true;

                    if (view.dravibexView != null)
                    {
                        if (view.closeMode == AdEnums.CloseMode.DISABLE)
                            view.buttonShown = false;
                        else 
                        {
                            if (view.closeMode != AdEnums.CloseMode.CLOSE_EXCEPT) {
                                if (view.adType == AdType.INTERSTITIAL || view.adType == AdType.INTERSTITIAL_OLD || view.adType == AdType.HOME_SECTION)
                                {
                                    view.dravibexView.setClosePath("adlib/dravibex_btn_close.png");
                                }
                            }
                            if (view.closeMode != AdEnums.CloseMode.CLOSE_ONLY) {
                                if (view.adType == AdType.INTERSTITIAL || view.adType == AdType.INTERSTITIAL_OLD)
                                {
                                    view.dravibexView.setReplayPath("adlib/dravibex_btn_replay.png");
                                    view.updateSoundButton();
                                }
                            }
                            view.dravibexView.layoutButtons(view.layoutY);
                        }
                    }
                }
                else if (actionArg.equals("getDeviceInfo"))
                {
                    view.sendToEngine("deviceInfo", Build.MODEL);
                }
            }
            else if (actionType.equals("actn")) {
                // close becomes CONTENTS_CLOSE; any other argument is passed to the host as the
                // value of CONTENTS_ACTION.
                if (actionArg.equals("close"))
                {
                    view.fireTrigger(ContentsEventCode.CONTENTS_CLOSE);
                }
                else
                {
                    ContentsEventCode aCode = ContentsEventCode.CONTENTS_ACTION;
                    aCode.setValue(actionArg);
                    view.fireTrigger(aCode);
                }
            }
            else if (actionType.equals("expend"))
            {
                // Only start and complete are mapped; other arguments are ignored.
                if (actionArg.equals("start"))
                {
                    view.fireTrigger(ContentsEventCode.CONTENTS_EXPAND_START);
                }
                else if (actionArg.equals("complete"))
                {
                    view.fireTrigger(ContentsEventCode.CONTENTS_EXPAND_COMPLETE);
                }
            }
            else if (actionType.equals("layout"))
            {
                // Expects exactly four comma-separated numbers, and any other count is ignored. A
                // part Float.valueOf cannot parse throws NumberFormatException out of this method.
                // The four go to setTouchAdMode and the second becomes layoutY, e.g.
                // 0,120.5,720,400 gives layoutY 120.5.
                String[] values = actionArg.split(",");
                if (values.length == 4)
                {
                    view.touchAdView.setTouchAdMode(Float.valueOf(values[0]).floatValue(), 
                                                                Float.valueOf(values[1]).floatValue(), 
                                                                Float.valueOf(values[2]).floatValue(), 
                                                                Float.valueOf(values[3]).floatValue());

                    view.layoutY = Float.valueOf(values[1]).floatValue();

                    // Buttons are re-placed at the new layoutY only if already showing, using the
                    // same rules as showButton.
                    if (view.buttonShown)
                    {
                    	if (view.dravibexView != null)
                        {
                            if (view.closeMode == AdEnums.CloseMode.DISABLE)
                                view.buttonShown = false;
                            else 
                            {
                                if (view.closeMode != AdEnums.CloseMode.CLOSE_EXCEPT) {
                                    if (view.adType == AdType.INTERSTITIAL || view.adType == AdType.INTERSTITIAL_OLD || view.adType == AdType.HOME_SECTION)
                                    {
                                        view.dravibexView.setClosePath("adlib/dravibex_btn_close.png");
                                    }
                                }
                                if (view.closeMode != AdEnums.CloseMode.CLOSE_ONLY) {
                                    if (view.adType == AdType.INTERSTITIAL || view.adType == AdType.INTERSTITIAL_OLD)
                                    {
                                        view.dravibexView.setReplayPath("adlib/dravibex_btn_replay.png");
                                        view.updateSoundButton();
                                    }
                                }
                                view.dravibexView.layoutButtons(view.layoutY);
                            }
                        }
                    }
                }
            }
            else if (actionType.equals("point"))
            {
                // point events are not handled
            }
            else if (actionType.equals("gyro"))
            {
                // Any running sensor is stopped first, so switching between gyro and vr replaces
                // one sensor kind with the other. Readings reach the engine through the view's
                // valueListener.
                if (actionArg.equals("on"))
                {
                    view.stopOrientation();
                    view.orientationSensor = new OrientationSensor(view.context, "ORIENTATION", view.valueListener);
                    view.orientationSensor.register();
                    view.fireTrigger(ContentsEventCode.GYRO_START);
                }
                else if (actionArg.equals("off"))
                {
                    view.stopOrientation();
                    view.fireTrigger(ContentsEventCode.GYRO_STOP);
                }
            }
            else if (actionType.equals("mic"))
            {
                if (actionArg.equals("on"))
                {
                    // Restarting first keeps a single recorder; its MIC readings go to the engine
                    // as decibel values.
                    view.stopSoundRecorder();
                    view.soundRecorder = new SoundRecorder(view.context, view.valueListener);
                    view.soundRecorder.start();
                    view.fireTrigger(ContentsEventCode.MIC_START);
                }
                else if (actionArg.equals("off"))
                {
                    view.stopSoundRecorder();
                    view.fireTrigger(ContentsEventCode.MIC_STOP);
                }
            }
            else if (actionType.equals("vr"))
            {
                // Works like gyro but with ROTATION_VECTOR, sent as setSensorRotation. vr off also
                // stops a sensor started by gyro on, since both share orientationSensor.
                if (actionArg.equals("on"))
                {
                    view.stopOrientation();
                    view.orientationSensor = new OrientationSensor(view.context, "ROTATION_VECTOR", view.valueListener);
                    view.orientationSensor.register();
                    view.fireTrigger(ContentsEventCode.VR_START);
                }
                else if (actionArg.equals("off"))
                {
                    view.stopOrientation();
                    view.fireTrigger(ContentsEventCode.VR_STOP);
                }
            }
            else if (actionType.equals("directLanding"))
            {
                // The argument goes to the host as CONTENTS_ACTION, the same as an actn event
                // other than close.
                ContentsEventCode aCode = ContentsEventCode.CONTENTS_ACTION;
                aCode.setValue(actionArg);
                view.fireTrigger(aCode);
            }
        }
        return 0;
    }
	
}
