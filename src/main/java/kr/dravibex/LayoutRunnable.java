package kr.dravibex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.util.LogUtil;

import kr.dravibex.AdEnums.ContentsEventCode;

/**
 * Attaches the dravibex view over the activity content and builds fresh surface and contents views
 * when the engine is ready.
 */
final class LayoutRunnable implements Runnable {

	final DravibexAdController controller;

	LayoutRunnable(DravibexAdController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		try {
			if (controller.dravibexView != null) {
				if (controller.frameLayout == null) {
					// Finds the content root's first child; only a ViewGroup breaks the loop,
					// otherwise the cast throws and the next child is tried.
					ViewGroup rootView = (ViewGroup) controller.activity.findViewById(android.R.id.content);
					ViewGroup targetView = null;

					// use the first child that is a ViewGroup
					for (int i = 0; i < rootView.getChildCount(); ++i) {
						View nextChild = null;

						try {
							nextChild = rootView.getChildAt(i);
							targetView = (ViewGroup) nextChild;
							break;
						} catch (Exception e) {
							continue;
						}
					}

					// With no usable child the ad fails and the controller terminates.
					if (targetView == null) {
						controller.notifyAdFailed(AdError.INTERNAL_ERROR);
						controller.terminate();
						return;
					}

					// Assumes the child's parent is a FrameLayout; any other type throws and is
					// reported as an internal error.
					controller.frameLayout = (FrameLayout) targetView.getParent();
				}
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				// Removing first keeps a repeated run from adding the same view twice.
				controller.frameLayout.removeView(controller.dravibexView);
				controller.frameLayout.addView(controller.dravibexView, params);

				DravibexView view = controller.dravibexView;
				NotifyAdapter notifyAdapter = new NotifyAdapter(view);
				if (view.engine == null) {
					view.notifyContentsEvent(ContentsEventCode.FORCE_CLOSE_CONTENTS_ERROR);
				} else {
					view.enginePath = view.engine.getEnginePath();
					try {
						// Old contents are released before new ones are made so only one contents
						// view stays live.
						if (view.engine.ready()) {
							if (view.contentsView != null) {
								view.contentsView.release();
								view.contentsView = null;
							}
							if (view.contentsLayout != null) {
								view.removeView(view.contentsLayout);
								view.contentsLayout.removeAllViews();
								view.contentsLayout = null;
							}
							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							view.contentsLayout = new RelativeLayout(view.context);
							view.contentsLayout.setLayoutParams(layoutParams);
							view.surfaceView = new DravibexSurfaceView(view.context, view);
							view.surfaceView.setZOrderOnTop(view.zOrderOnTop);
							view.surfaceView.setLayoutParams(layoutParams);
							view.contentsView = new TouchAdView(view.context, notifyAdapter, view.enginePath);
							view.contentsView.setFocusable(true);
							view.contentsView.setFocusableInTouchMode(true);
							view.contentsView.setZOrderOnTop(view.zOrderOnTop);
							view.contentsView.setLayoutParams(layoutParams);
							view.notifyContentsEvent(ContentsEventCode.LOADING_REQUEST);
						} else {
							view.notifyContentsEvent(ContentsEventCode.FORCE_CLOSE_NO_ENGINE);
						}
					} catch (Exception e) {
						view.notifyContentsEvent(ContentsEventCode.FORCE_CLOSE_CONTENTS_ERROR);
						LogUtil.getInstance().error(view.getClass(), e);
					}
				}
			}
		} catch (Exception e) {
			controller.notifyAdFailed(AdError.INTERNAL_ERROR);
			LogUtil.getInstance().debug(getClass(), e);
		}
	}

}
