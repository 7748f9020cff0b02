package com.fenlara.lib;

import android.app.Application;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The application: its locale follows the language of the loaded content.
 */
public class M2aApp extends Application {

	/**
	 * MainActivity sets this to true in onCreate and to false in onDestroy.
	 */
	private boolean appRunning = false;

	/** An empty language leaves the locale as it is. */
	public void setLanguage(String lang) {
		if (lang == null || lang.length() == 0) {
			return;
		}
		// A bare language code such as "fr". Both the default locale and the resources'
		// configuration change, so later strings and BaseItemList's title collation follow it.
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = getResources().getConfiguration();
		config.locale = locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	/** True while MainActivity lives. */
	public boolean isAppRunning() {
		return appRunning;
	}

	void setAppRunning(boolean running) {
		appRunning = running;
	}
}
