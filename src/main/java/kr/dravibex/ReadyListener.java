/*
 * Callback with no arguments; DravibexAdLoader hands it to the engine.
 */
package kr.dravibex;

public interface ReadyListener {
	void onReady();
}
