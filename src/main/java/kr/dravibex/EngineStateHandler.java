/*
 * On any message, reads the loader state and turns it into a trigger: states 0 and 1 report
 * nothing, 2 is an engine force-close, 3 to 6 map to ERROR_DLL_1 to ERROR_DLL_4, and any other
 * state gives ERROR_DLL_9. The loader must be set before a message arrives.
 */
package kr.dravibex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import kr.dravibex.AdEnums.ContentsEventCode;

final class EngineStateHandler extends Handler {
	final DravibexLayout owner;
	EngineStateHandler(final DravibexLayout owner, Looper mainLoop) {
		super(mainLoop);
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		int state = owner.loader.getState();
		
		if(state == 0 || state == 1) {
			return;
		} else if(state == 2) {
			owner.notifyTrigger(ContentsEventCode.FORCE_CLOSE_ENGINE_ERROR);
		} else if(state == 3) {
			owner.notifyTrigger(ContentsEventCode.ERROR_DLL_1);
		} else if(state == 4) {
			owner.notifyTrigger(ContentsEventCode.ERROR_DLL_2);
		} else if(state == 5) {
			owner.notifyTrigger(ContentsEventCode.ERROR_DLL_3);
		} else if(state == 6) {
			owner.notifyTrigger(ContentsEventCode.ERROR_DLL_4);
		} else {
			owner.notifyTrigger(ContentsEventCode.ERROR_DLL_9);
		}
	}
}
