/*
 * Interprets renderer notices, each a category and a command, and turns them into changes to the
 * shared state, replies to the renderer and triggers to the host. Notices with an empty part are
 * ignored, and every other notice is first passed to the host's notify listener. The ready notice
 * starts playback by posting messages 100 and 200 to the main handler. Tap, layout, sensor and
 * microphone notices update the fields that the handlers and the button overlay read.
 */
package kr.dravibex;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;

import kr.dravibex.AdEnums.AdType;
import kr.dravibex.AdEnums.CloseMode;
import kr.dravibex.AdEnums.ContentsEventCode;
import kr.dravibex.engine.OrientationSensor;
import kr.dravibex.engine.SoundRecorder;

final class NotifyAdapter implements OnNotifyListener {
	final DravibexLayout owner;
	NotifyAdapter(DravibexLayout owner) {this.owner = owner;}

	@Override
	public final int onNotify(String category, String command) {
		// The returned value is always 0, since no branch changes it.
		int result = 0;
		
		// Nulls become empty strings, so the emptiness test below rejects them as well.
		if (category == null) {
			category = "";
		}
		
		if (command == null) {
			command = "";
		}
		
		if (category.equals("") || command.equals("")) {
			return 0;
		}
		
		if (owner.notifyListener != null) {
			owner.notifyListener.onNotify(category,command);
		}
		
		if (category.equals("play")) {
			if (command.equals("tap")) {
				owner.contentsPlayed = true;
				// The ringer sets the starting sound state: silent turns sound off, vibrate turns
				// it off and shows the vibrate icon, and normal turns it on; music already playing
				// turns it off.
				AudioManager audioManager = (AudioManager)owner.context.getSystemService(Context.AUDIO_SERVICE);
				int ringMode = audioManager.getRingerMode();
				if(ringMode == AudioManager.RINGER_MODE_SILENT){
					owner.vibrateMode = false;
					owner.soundOff = true;
				} else if(ringMode == AudioManager.RINGER_MODE_VIBRATE){
					owner.vibrateMode = true;
					owner.soundOff = true;
				} else if(ringMode == AudioManager.RINGER_MODE_NORMAL){
					owner.vibrateMode = false;
					owner.soundOff = false;
				}
				if(audioManager.isMusicActive()) {
					owner.soundOff = true;
				}
				owner.sendToRenderer("sound",  ((!owner.mediaMuted && !owner.soundOff  && !owner.removeSound) ? "on" : "off") );
			} else if (command.equals("ready")) {
				// Ready applies the same sound rules as tap but sends no sound here; message 100
				// sends it when playback starts.
				owner.contentsPlayed = true;
				AudioManager audioManager = (AudioManager)owner.context.getSystemService(Context.AUDIO_SERVICE);
				int ringMode = audioManager.getRingerMode();
				if(ringMode == AudioManager.RINGER_MODE_SILENT){
					owner.vibrateMode = false;
					owner.soundOff = true;
				} else if(ringMode == AudioManager.RINGER_MODE_VIBRATE){
					owner.vibrateMode = true;
					owner.soundOff = true;
				} else if(ringMode == AudioManager.RINGER_MODE_NORMAL){
					owner.vibrateMode = false;
					owner.soundOff = false;
				}
				if(audioManager.isMusicActive()) {
					owner.soundOff = true;
				}

				owner.notifyTrigger(ContentsEventCode.LOADING_COMPLETE);
				// Playback starts at once and the buttons appear 3.2 seconds later, the same delay
				// that replay uses.
				owner.mainHandler.sendEmptyMessage(100);
				owner.mainHandler.sendEmptyMessageDelayed(200, 3200L);
			} else if (command.equals("end")) {
				owner.notifyTrigger(ContentsEventCode.PLAY_COMPLETE);
			}	else if (command.equals("getDataPath")) {
				// Replies with the data path, with engineData=data.json appended.
				owner.sendToRenderer("getData", owner.dataPath +"&engineData=data.json");
			} else if (command.equals("showButton")) {
				
				// Applies the same button rules as message 200, but at once instead of after the
				// delay.
				owner.buttonsVisible = true;
				if (owner.buttonView != null){
					if(owner.menuState == CloseMode.DISABLE) {
						owner.buttonsVisible = false;
					}else{
						if(owner.menuState != CloseMode.CLOSE_EXCEPT && (owner.contentType == AdType.INTERSTITIAL || owner.contentType == AdType.INTERSTITIAL_OLD || owner.contentType == AdType.HOME_SECTION)) 
							owner.buttonView.setClosePath("adlib/dravibex_btn_close.png");
						if(owner.menuState != CloseMode.CLOSE_ONLY && (owner.contentType == AdType.INTERSTITIAL || owner.contentType == AdType.INTERSTITIAL_OLD)) {
							owner.buttonView.setReplayPath("adlib/dravibex_btn_replay.png");
							owner.updateSound();
						}
						owner.buttonView.layoutButtons(owner.touchAdY);
					}
				} 
			} else if (command.equals("getDeviceInfo")) {
				owner.sendToRenderer("deviceInfo", Build.MODEL);
			}
		} else if (category.equals("actn")) {
			if (command.equals("close")) {
				owner.notifyTrigger(ContentsEventCode.CONTENTS_CLOSE);
			} else {
				ContentsEventCode code = ContentsEventCode.CONTENTS_ACTION;
				// The command text rides on CONTENTS_ACTION as its value, so the host receives the
				// action string.
				code.setValue(command);
				owner.notifyTrigger(code);
			}
		} else if (category.equals("expend")) {
			if (command.equals("start")) {
				owner.notifyTrigger(ContentsEventCode.CONTENTS_EXPAND_START);
			} else if (command.equals("complete")) {
				owner.notifyTrigger(ContentsEventCode.CONTENTS_EXPAND_COMPLETE);
			}
		} else if (category.equals("layout")) {
			// Expects four comma-separated numbers, the second being the row fraction; for
			// 0,0.1,1,0.8 visible buttons move to 10 percent of the height. Other counts are
			// ignored, and a non-numeric part throws NumberFormatException.
			final String[] sizes = command.split(",");
			if(sizes.length == 4) {
				owner.renderView.setTouchAdMode(Float.valueOf(sizes[0]), Float.valueOf(sizes[1]), Float.valueOf(sizes[2]), Float.valueOf(sizes[3]));
				final float y =  Float.valueOf(sizes[1]);
				owner.touchAdY = y;
				// Buttons are laid out again only if they are already showing; otherwise the
				// stored position waits for message 200.
				if(owner.buttonsVisible) {
					if (owner.buttonView != null){
						if(owner.menuState == CloseMode.DISABLE) {
							owner.buttonsVisible = false;
						}else{
							if(owner.menuState != CloseMode.CLOSE_EXCEPT && (owner.contentType == AdType.INTERSTITIAL || owner.contentType == AdType.INTERSTITIAL_OLD || owner.contentType == AdType.HOME_SECTION)) 
								owner.buttonView.setClosePath("adlib/dravibex_btn_close.png");
							if(owner.menuState != CloseMode.CLOSE_ONLY && (owner.contentType == AdType.INTERSTITIAL || owner.contentType == AdType.INTERSTITIAL_OLD)) {
								owner.buttonView.setReplayPath("adlib/dravibex_btn_replay.png");
								owner.updateSound();
							}
							owner.buttonView.layoutButtons(owner.touchAdY);
						}
					}
				}
			}
			
		} else if (category.equals("point")) { // point events are ignored
			
		} else if (category.equals("gyro")) {
			if (command.equals("on")) {
				// Stopping first means gyro and vr share one sensor slot, and switching between
				// them replaces it.
				owner.stopGyro();
				owner.sensorReader  = new OrientationSensor(owner.context, "ORIENTATION", owner.engineCallback);
				owner.sensorReader.register();
				owner.notifyTrigger(ContentsEventCode.GYRO_START);
			}else if (command.equals("off")) {
				owner.stopGyro();
				owner.notifyTrigger(ContentsEventCode.GYRO_STOP);
			}
		} else if (category.equals("mic")) {
			if (command.equals("on")) {
				owner.stopMic();
				// Stopping first makes a repeated on restart the recorder instead of running two.
				owner.micReader  = new SoundRecorder(owner.context, owner.engineCallback);
				owner.micReader.start();
				owner.notifyTrigger(ContentsEventCode.MIC_START);
			} else if (command.equals("off")) {
				owner.stopMic();
				owner.notifyTrigger(ContentsEventCode.MIC_STOP);
			}
		} else if (category.equals("vr")) {
			if (command.equals("on")) {
				owner.stopGyro();
				owner.sensorReader  = new OrientationSensor(owner.context, "ROTATION_VECTOR", owner.engineCallback);
				owner.sensorReader.register();
				owner.notifyTrigger(ContentsEventCode.VR_START);
			} else if (command.equals("off")) {
				owner.stopGyro();
				owner.notifyTrigger(ContentsEventCode.VR_STOP);
			}
		} else if (category.equals("directLanding")) {
			// Direct landing reuses the action trigger with the command as its value, as a
			// non-close actn notice does.
			ContentsEventCode code = ContentsEventCode.CONTENTS_ACTION;
			code.setValue(command);
			owner.notifyTrigger(code);
		}

		return result;

	}

}
