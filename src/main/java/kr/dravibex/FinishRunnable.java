package kr.dravibex;

/**
 * Removes the dravibex view on the posted thread.
 */
final class FinishRunnable implements Runnable {

	final DravibexAdController controller;

	FinishRunnable(DravibexAdController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.removeDravibexView();
	}

}
