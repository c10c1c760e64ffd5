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
			DravibexLayout view = controller.dravibexView;
			if (view.renderView != null) {
				view.renderView.release();
				view.renderView = null;
			}
			if (view.buttonView != null) {
				view.buttonView = null;
			}
			if (view.container != null) {
				view.removeView(view.container);
				view.container.removeAllViews();
				view.container = null;
			}
			view.removeAllViews();
			controller.dravibexView = null;
			System.gc();
		}
		controller.removeDravibexView();
	}

}
