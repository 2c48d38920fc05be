package com.ellaria.logic;

/**
 * Interface for classes that are ready to receive logging data from the application.
 * 
 */
public interface PasteboardLogger {

	/**
	 * Implementations receive each log message as one string.
	 */
	public void logToPasteboard(String message);
	
}
