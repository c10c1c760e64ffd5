/*
 * Force-closes the content with an error if neither the tap nor the ready notice has arrived when
 * the timer fires.
 */
package kr.dravibex;

import java.util.TimerTask;

import kr.dravibex.AdEnums.ContentsEventCode;

final class ContentsTimeout extends TimerTask {
	final DravibexLayout owner;

	ContentsTimeout(DravibexLayout owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (!owner.contentsPlayed){
			owner.notifyTrigger(ContentsEventCode.FORCE_CLOSE_CONTENTS_ERROR);
		}
	}
}
