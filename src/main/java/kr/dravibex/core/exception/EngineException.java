/*
 * Checked exception for engine failures, with an optional message.
 */
package kr.dravibex.core.exception;

public final class EngineException extends Exception {
	public EngineException() {
		super();
	}
	
	public EngineException(String msg) {
		super(msg);
	}
}
