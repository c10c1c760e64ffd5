package kr.dravibex;

import java.util.TimerTask;

/**
 * Ends the engine loader's loop after its 3 s and, if the loader has posted nothing yet, posts a
 * timeout status so that loadEngine stops waiting.
 */
final class LoaderTimeoutTask extends TimerTask {
	final EngineManager.EngineLoader loader;

	LoaderTimeoutTask(EngineManager.EngineLoader loader) {
		this.loader = loader;
	}

	@Override
	public final void run() {
		// Set before the offer, so the loop ends even if the status can't be queued.
		loader.finished = true;
		// offer does not block the timer thread.
		loader.result.offer("ERROR - Timeout");
	}
}
