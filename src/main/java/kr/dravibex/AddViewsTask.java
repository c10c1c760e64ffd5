/*
 * Attaches the container to the layout, then the render and button views inside it, so the buttons
 * draw above the renderer; any failure force-closes the content with an error.
 */
package kr.dravibex;

import com.rentanix.adlib.util.LogUtil;

import kr.dravibex.AdEnums.ContentsEventCode;

final class AddViewsTask implements Runnable {
	final DravibexLayout owner;
	AddViewsTask(DravibexLayout owner) {this.owner = owner;}

	@Override
	public final void run() {
		try {
			owner.addView(owner.container);
			owner.container.addView(owner.renderView);
			owner.container.addView(owner.buttonView);
		} catch (Exception e) {
			owner.notifyTrigger(ContentsEventCode.FORCE_CLOSE_CONTENTS_ERROR);
			LogUtil.getInstance().exception(getClass(), e);
		}
	}
}
