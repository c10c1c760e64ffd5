/*
 * Callback interface with one method receiving a numeric error code.
 */
package kr.dravibex;

public interface ErrorListener {
	void onError(int code);
}
