/*
 * Hosts rendered ad content in a container that holds a render view and a button overlay, and
 * passes the host's pause, resume and destroy on to them. Commands reach the renderer as key/value
 * pairs through sendToRenderer, events reach the host through the trigger listener, and button
 * presses arrive through onError. Its package-private fields are the state shared with the
 * handlers, the timeout and the notify adapter.
 */
package kr.dravibex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDLoader;

import kr.dravibex.AdEnums.AdType;
import kr.dravibex.AdEnums.CloseMode;
import kr.dravibex.AdEnums.ContentsEventCode;
import kr.dravibex.engine.OrientationSensor;
import kr.dravibex.engine.SoundRecorder;
import kr.dravibex.engine.ValueListener;

import java.util.Locale;

public class DravibexLayout extends LinearLayout implements ErrorListener {
    String adId = "";
    String adUrl = "";
	/**
	 * Set by the tap or ready notice; the content timeout force-closes only while it is false.
	 */
	boolean contentsPlayed = false;
	
	/**
	 * Last layout sent to the renderer, kept so replay can resend it.
	 */
	String screenType = "FULL";
	String screenParam = "";
	private float iconX = 0.3f, iconY = 0.3f, iconScale = 1.5f;
	
	String dataPath = "";

	/**
	 * mainHandler runs the playback messages 100 and 200; stateHandler maps the loader state to
	 * error triggers.
	 */
	Handler  mainHandler;
	Handler  stateHandler;
	
	boolean contentsOnTop= true;
	boolean buttonsVisible = false;
	/**
	 * vibrateMode and soundOff follow the ringer and the sound button; renderer sound is on only
	 * while soundOff, removeSound and mediaMuted are all false.
	 */
	boolean vibrateMode = false;
	boolean soundOff = false;
	boolean removeSound = false;
	boolean mediaMuted = false;
	CloseMode menuState = CloseMode.ALL;
	AdType contentType = AdType.INTERSTITIAL;
	
	RelativeLayout container;
	TouchAdView   renderView;
	DravibexView   buttonView;
	OrientationSensor sensorReader;
	SoundRecorder micReader;

	Context context;
	TriDLoader loader;
	OnNotifyListener notifyListener;
	private TriggerListener triggerListener;
	ValueListener engineCallback;
	/**
	 * Top of the button row, as a fraction of the overlay height.
	 */
	float touchAdY = 0f;

	public DravibexLayout(Context context) {
		super(context);
		this.engineCallback = new EngineCallbackImpl(this);
		this.context = context;
		this.mainHandler  = new ContentsHandler(this, Looper.getMainLooper());
		this.stateHandler  = new EngineStateHandler(this, Looper.getMainLooper());
	}
	
	public void onPause() {
		if (renderView != null){
			renderView.onPause();
		}
	}

	public void onResume() {
		if (renderView != null) {
			renderView.onResume();
			if(!renderView.isFocused()) {
				renderView.requestFocus();
			}
			renderView.requestRender();
		}
		
		if(buttonView != null) {
			buttonView.redraw();
		}
		
	}
	
	/**
	 * Nulling the render view turns later sendToRenderer calls into no-ops, and clearing the
	 * listener silences later triggers.
	 */
	public void onDestroy() {
		if (renderView != null) {
			renderView.release();
			renderView = null;
		}
		
		stopMic();
		stopGyro();
		
		triggerListener = null;
	}
	
	/**
	 * screenType takes the type's value here, and that value selects the layout format used at
	 * play.
	 */
	public void setContentsType(final AdType contentType, final String typeParam, final float iconScale, float iconX, float iconY) {
		this.contentType = contentType;
		screenType = contentType.getValue();
		screenParam = typeParam;
		this.iconScale = iconScale;
		this.iconX = iconX;
		this.iconY = iconY;
	}
	
	public final boolean isReady(){
		return loader != null ? loader.ready() : false;
	}
	
	final void updateSound() {
		final String path = vibrateMode ? "adlib/dravibex_vib_mode.png" : (soundOff ? "adlib/dravibex_sound_off.png" : "adlib/dravibex_sound_on.png");
		if(buttonView != null) {
			buttonView.setSoundPath(path);
		}

		sendToRenderer("sound", ((!mediaMuted && !soundOff && !removeSound)? "on" : "off"));
	}
	
	public void setDravibexLister(final TriggerListener triggerListener) {
		this.triggerListener  = triggerListener;
	}
	
	public void setNotifyListener( OnNotifyListener l ) {
		notifyListener = l;
	}
	
	public void setDravibexMenuState(final CloseMode menuState) {
		this.menuState = menuState;
	}
	
	public void setContentsViewTop(boolean viewTop) {
		this.contentsOnTop  = viewTop;
	}
	
	final void updateScreenLayout(final String screenType, final String typeParam) {
		this.screenType = screenType;
		screenParam = typeParam;
		final int w = getWidth(), h = getHeight();

		// type,param,width,height[,iconScale,1.3,iconX,iconY]
		final String layoutParam = screenType.equals("ICON")
			?	String.format(Locale.US, "%s,%s,%d,%d,%f,1.3,%f,%f", screenType, typeParam, w, h, iconScale,iconX,iconY ) 
			: (screenType.equals("BANNER") ? String.format("%s,%s,%d,%d", screenType, typeParam, w, h)  
			: (screenType.equals("VIRTUAL") ? String.format("%s,%s,%d,%d", screenType, typeParam, w, h)  	
			: String.format("FULL,%d,%d", w, h)));	
		// For a 720 by 1280 view of a type other than ICON, BANNER or VIRTUAL this sends
		// FULL,720,1280; before the view is laid out the size is 0 by 0.
		sendToRenderer("screenLayout", layoutParam);
	}
	
	public void setRemoveSound(boolean removeSound ) {
		this.removeSound = removeSound;
	}
	
	public void setMediaMute(boolean muted) {
		this.mediaMuted = muted;
	}
	
	final void stopGyro() {
		if (sensorReader != null) {
			sensorReader.unregister();
			sensorReader = null;
		}
	}

	final void stopMic() {
		if (micReader != null) {
			micReader.stop();
			micReader = null;
		}
	}
	
	final void notifyTrigger(final ContentsEventCode code) {
		if(triggerListener != null) {
			triggerListener.onTrigger(code);
		}
	}
	
	public final void sendToRenderer(final String key, final String value){
		if (renderView != null){
			renderView.notify(key,value);
		}
	}
	
	@Override
	public final void onError(int button) {
		switch(button) {
		case 0: // close
			notifyTrigger(ContentsEventCode.CLOSE_BUTTON);
			break;
		case 1: // replay
			if(buttonView != null && mainHandler != null) {
				// Hides the buttons and reschedules message 200, dropping any pending one, so they
				// return 3.2 seconds after replay.
				buttonsVisible = false;
				buttonView.clearButtons();
				if(mainHandler.hasMessages(200)) {
					mainHandler.removeMessages(200);
				}
				mainHandler.sendEmptyMessageDelayed(200, 3200L);
			}
			sendToRenderer("Replay", "");
			sendToRenderer("sound",  ((!mediaMuted && !soundOff && !removeSound) ? "on" : "off"));
			updateScreenLayout(screenType, screenParam);
			notifyTrigger(ContentsEventCode.REPLAY);
			break;
		case 2: // sound
			vibrateMode = false;
			// Toggles soundOff and clears vibrate mode, so the icon then shows sound on or off.
			soundOff = !soundOff;
			updateSound();
			if(buttonView != null) buttonView.redraw();
			break;
		}
	}

}
