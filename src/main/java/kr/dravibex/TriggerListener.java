package kr.dravibex;

import kr.dravibex.AdEnums.ContentsEventCode;

/**
 * Receives content lifecycle and user events from DravibexLayout.
 */
public interface TriggerListener {
	public void onTrigger(ContentsEventCode code);
}
