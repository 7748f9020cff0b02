package com.fenlara.lib.data;

/**
 * State shared by the screens while the app runs.
 */
public class ConfigManager {

	private static ConfigManager instance;

	/** set by the last update check */
	public boolean updatesAvailable = false;

	/**
	 * Synchronized so that only one instance is created per process.
	 */
	public static synchronized ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		return instance;
	}
}
