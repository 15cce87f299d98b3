package com.lanrivia.tools.ant;

/**
 * This is thrown when a script is modified during its execution run.
 **/
public class ScriptModifiedException extends Exception{

	/**
	 * This is a checked exception, so callers must catch or declare it.
	 */
	public ScriptModifiedException(){
		super();
	}

	/**
	 * @param message Message explaining why this exception is being thrown
	 */
	public ScriptModifiedException(String message){
		super(message);
	}

	/**
	 * @param cause The exception that caused this exception.
	 */
	public ScriptModifiedException(Throwable cause){
		// With only a cause, the message becomes the cause's toString(), or null if the cause is
		// null.
		super(cause);
	}

	/**
	 * @param message Message explaining why this exception is being thrown
	 * @param cause The exception that caused this exception.
	 */
	public ScriptModifiedException(String message, Throwable cause){
		super(message, cause);
	}

}
