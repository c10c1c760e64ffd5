/*
 * Callback that receives a source name and its reading as text.
 */
package kr.dravibex.engine;

public interface ValueListener {
	void onValue(String sensorName, String values);
}
