package com.rentanix.adlib.dravibex.view;

import com.rentanix.adlib.util.LogUtil;

import kr.dravibex.AdEnums.ContentsEventCode;

public final class AttachContentsRunnable implements Runnable {

	final AdlibDravibexBannerView view;
	
	public AttachContentsRunnable(AdlibDravibexBannerView view)
	{
		this.view = view;
	}
	
	@Override
    public void run() {
        // Order matters: contentLayout joins this view before touchAdView is added to it, and the
        // button overlay goes last so it sits on top. Any failure, for example a view that already
        // has a parent, becomes a content error.
        try {
            view.addView(view.contentLayout);
            view.contentLayout.addView(view.touchAdView);
            view.contentLayout.addView(view.dravibexView);
        } catch (Exception e) {
            view.fireTrigger(ContentsEventCode.FORCE_CLOSE_CONTENTS_ERROR);
            LogUtil.getInstance().exception(getClass(), e);
        }
    }
}
