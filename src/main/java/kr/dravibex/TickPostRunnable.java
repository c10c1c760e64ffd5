/*
 * Counts idle ticks until a click; when the count reaches cgTime exactly, for example the fifth
 * tick with cgTime 5, sends one impression.
 */
package kr.dravibex;

final class TickPostRunnable implements Runnable {

	final TickTimerTask tickTask;

	TickPostRunnable(TickTimerTask tickTask) {
		this.tickTask = tickTask;
	}

	@Override
	public void run() {
		if (!tickTask.controller.clicked) {
			tickTask.controller.idleCounter++;
			if (tickTask.controller.idleCounter == tickTask.controller.cgTime) {
				tickTask.controller.sendImpression(1, tickTask.controller.idleCounter);
			}
		}
	}

}
