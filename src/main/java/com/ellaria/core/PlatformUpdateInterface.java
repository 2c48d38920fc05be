package com.ellaria.core;

/**
 * Bridging interface between the app and the Platform specific Updater class
 * 
 */
public interface PlatformUpdateInterface {

	/**
	 * Called when doing an asset update.
	 * 
	 * @return
	 */
	boolean doUpdate();

}
