/*
 * Moves the controller's dravibexView full-size into the activity's content frame, then signals a
 * forced close or, when the loader is ready, replaces the previous render surface and container
 * and triggers LOADING_REQUEST. Failures before the view is placed report INTERNAL_ERROR.
 */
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
				// The content frame is looked up only once and cached on the controller for later
				// runs.
				if (controller.frameLayout == null) {
					ViewGroup rootView = (ViewGroup) controller.activity.findViewById(android.R.id.content);
					ViewGroup targetView = null;

					// use the first child that is a ViewGroup
					for (int i = 0; i < rootView.getChildCount(); ++i) {
						View nextChild = null;

						try {
							// A child that is not a ViewGroup throws on the cast and the loop
							// tries the next one; the first ViewGroup wins.
							nextChild = rootView.getChildAt(i);
							targetView = (ViewGroup) nextChild;
							break;
						} catch (Exception e) {
							continue;
						}
					}

					// An empty content root, or one with no ViewGroup child, leaves targetView
					// null: report INTERNAL_ERROR and terminate.
					if (targetView == null) {
						controller.notifyAdFailed(AdError.INTERNAL_ERROR);
						controller.terminate();
						return;
					}

					// If the parent is not a FrameLayout, the cast throws and the outer catch
					// reports INTERNAL_ERROR.
					controller.frameLayout = (FrameLayout) targetView.getParent();
				}
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				// Removing first lets the runnable run again: adding a view that already has this
				// parent would throw IllegalStateException.
				controller.frameLayout.removeView(controller.dravibexView);
				controller.frameLayout.addView(controller.dravibexView, params);

				DravibexLayout view = controller.dravibexView;
				NotifyAdapter notifyAdapter = new NotifyAdapter(view);
				if (view.loader == null) {
					view.notifyTrigger(ContentsEventCode.FORCE_CLOSE_CONTENTS_ERROR);
				} else {
					// The engine path doubles as the ad id passed to the new TouchAdView.
					view.adId = view.loader.getEnginePath();
					try {
						if (view.loader.ready()) {
							// Any surface and container from an earlier run are released and
							// detached first, so a rerun replaces them instead of stacking new
							// ones.
							if (view.renderView != null) {
								view.renderView.release();
								view.renderView = null;
							}
							if (view.container != null) {
								view.removeView(view.container);
								view.container.removeAllViews();
								view.container = null;
							}
							// One params object is shared by the container, button view and render
							// view; all fill the parent.
							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
							view.container = new RelativeLayout(view.context);
							view.container.setLayoutParams(layoutParams);
							view.buttonView = new DravibexView(view.context, view);
							// Both surfaces take the same z-order from contentsOnTop.
							view.buttonView.setZOrderOnTop(view.contentsOnTop);
							view.buttonView.setLayoutParams(layoutParams);
							view.renderView = new TouchAdView(view.context, notifyAdapter, view.adId);
							view.renderView.setFocusable(true);
							view.renderView.setFocusableInTouchMode(true);
							view.renderView.setZOrderOnTop(view.contentsOnTop);
							view.renderView.setLayoutParams(layoutParams);
							view.notifyTrigger(ContentsEventCode.LOADING_REQUEST);
						} else {
							view.notifyTrigger(ContentsEventCode.FORCE_CLOSE_NO_ENGINE);
						}
					} catch (Exception e) {
						view.notifyTrigger(ContentsEventCode.FORCE_CLOSE_CONTENTS_ERROR);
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
