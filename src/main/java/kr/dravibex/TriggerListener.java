package kr.dravibex;

import kr.ad.dravibex.Dravibex.ContentsEventCode;

/**
 * Receives content lifecycle and user events from DravibexLayout.
 */
public interface TriggerListener {
	public void onTrigger(ContentsEventCode code);
}
