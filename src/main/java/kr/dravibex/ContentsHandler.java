/*
 * Handles the two timed steps of playback on the main looper: message 100 starts the renderer with
 * the current sound and screen layout, and message 200 shows the menu buttons.
 */
package kr.dravibex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import kr.dravibex.AdEnums.AdType;
import kr.dravibex.AdEnums.CloseMode;
import kr.dravibex.AdEnums.ContentsEventCode;

final class ContentsHandler extends Handler {
	final DravibexLayout owner;
	ContentsHandler(final DravibexLayout owner, Looper mainLoop) {
		super(mainLoop);
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch(msg.what) {
		case 100: // start playback
			// Without a render view playback cannot start, so the content is force-closed instead.
			if (owner.renderView == null){ 
				owner.notifyTrigger(ContentsEventCode.FORCE_CLOSE_CONTENTS_ERROR);
				return;
			}
			owner.notifyTrigger(ContentsEventCode.PLAY_REQUEST);
			owner.sendToRenderer("action", "play");
			owner.sendToRenderer("sound",  ((!owner.mediaMuted && !owner.soundOff && !owner.removeSound) ? "on" : "off"));
			owner.updateScreenLayout(owner.screenType, owner.screenParam);
			break;
		case 200: // show menu buttons
			owner.buttonsVisible = true;
			if (owner.buttonView != null){
				if(owner.menuState == CloseMode.DISABLE) {
					owner.buttonsVisible = false;
				}else{
					// Close appears for interstitial and home-section types unless the mode is
					// CLOSE_EXCEPT; replay and sound appear only for interstitial types unless the
					// mode is CLOSE_ONLY.
					if(owner.menuState != CloseMode.CLOSE_EXCEPT && (owner.contentType == AdType.INTERSTITIAL || owner.contentType == AdType.INTERSTITIAL_OLD || owner.contentType == AdType.HOME_SECTION))
						owner.buttonView.setClosePath("adlib/dravibex_btn_close.png");
					if(owner.menuState != CloseMode.CLOSE_ONLY && (owner.contentType == AdType.INTERSTITIAL || owner.contentType == AdType.INTERSTITIAL_OLD)) {
						owner.buttonView.setReplayPath("adlib/dravibex_btn_replay.png");
						owner.updateSound();
					}
					owner.buttonView.layoutButtons(owner.touchAdY);
				}
			}
			break;
			
		}
	}
}
