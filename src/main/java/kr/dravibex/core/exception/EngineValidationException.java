/*
 * Checked exception for engine validation failures, with an optional message.
 */
package kr.dravibex.core.exception;

public final class EngineValidationException extends Exception {
	public EngineValidationException() {
		super();
	}
	
	public EngineValidationException(String msg) {
		super(msg);
	}
}
