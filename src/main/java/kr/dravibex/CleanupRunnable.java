package kr.dravibex;

/**
 * Releases the contents view before detaching layouts, then always removes the dravibex view, even
 * when none is held.
 */
final class CleanupRunnable implements Runnable {

	final DravibexAdController controller;

	CleanupRunnable(DravibexAdController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		if (controller.dravibexView != null) {
			DravibexView view = controller.dravibexView;
			if (view.contentsView != null) {
				view.contentsView.release();
				view.contentsView = null;
			}
			if (view.surfaceView != null) {
				view.surfaceView = null;
			}
			if (view.contentsLayout != null) {
				view.removeView(view.contentsLayout);
				view.contentsLayout.removeAllViews();
				view.contentsLayout = null;
			}
			view.removeAllViews();
			controller.dravibexView = null;
			System.gc();
		}
		controller.removeDravibexView();
	}

}
