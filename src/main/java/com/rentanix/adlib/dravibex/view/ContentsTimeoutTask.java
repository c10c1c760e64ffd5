/*
 * Fires a content error close if, when run, the engine has not yet marked the view ready through
 * contentsReady.
 */
package com.rentanix.adlib.dravibex.view;

import java.util.TimerTask;

import kr.dravibex.AdEnums.ContentsEventCode;

public final class ContentsTimeoutTask extends TimerTask
{
	final AdlibDravibexBannerView view;

	public ContentsTimeoutTask(AdlibDravibexBannerView view)
	{
		super();
		this.view = view;
	}
	
    @Override
    public void run()
    {
    	if (!view.contentsReady) {
    		view.fireTrigger(ContentsEventCode.FORCE_CLOSE_CONTENTS_ERROR);
        }
    }
}
