/*
 * Reapplies the view's stored screen type and parameter to its layout; does nothing once the view
 * is gone.
 */
package kr.dravibex;

final class RefreshRunnable implements Runnable {

	final DravibexAdController controller;

	RefreshRunnable(DravibexAdController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		if (controller.dravibexView != null) {
			DravibexLayout view = controller.dravibexView;
			view.updateScreenLayout(view.screenType, view.screenParam);
		}
	}

}
