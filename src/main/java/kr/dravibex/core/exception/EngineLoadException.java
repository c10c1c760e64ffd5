/*
 * Checked exception for engine load failures, with an optional message.
 */
package kr.dravibex.core.exception;

public final class EngineLoadException extends Exception {
	public EngineLoadException() {
		super();
	}
	
	public EngineLoadException(String msg) {
		super(msg);
	}
}
