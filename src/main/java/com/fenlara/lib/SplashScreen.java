package com.fenlara.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.notifications.GcmUtilities;
import com.fenlara.lib.util.LocationHelper;
import com.fenlara.lib.util.Log;

import java.util.Date;

public class SplashScreen extends Activity {

	private static final String TAG = "Splash";
	
	/**
	 * Captured when the instance is built, so the minimum-delay check in closeSplash measures from
	 * activity creation, not from the end of initialization.
	 */
	private long startTime = System.currentTimeMillis(); // time the splash screen has been opened
	private static final long SPLASH_MIN_DELAY = 3000; // minimum time the splash screen is shown (3000 = 3 seconds)
	
	/**
	 * Static so update() can be called from other classes during loading; it always points at the
	 * latest non-message splash instance.
	 */
	private static SplashScreen currentContext;
	private static Handler handler;
	private static Boolean appInitializing = false;
	private M2aApp m2aApp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		m2aApp = (M2aApp)getApplicationContext();
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// A launch carrying a message only shows that message over a transparent theme and never
		// starts initialization, so handler and currentContext stay unset for it.
		if(extras != null && extras.containsKey("com.fenlara.extra.message")) {
			setTheme(R.style.Theme_Transparent);
			String message = extras.getString("com.fenlara.extra.message");
			AlertDialog.Builder builder= new AlertDialog.Builder(this);
			builder.setMessage(message)
	    	   .setPositiveButton("Ok", messageDialogClickListener)
	    	   .show();
			
		} else {
			setContentView(R.layout.splash);
		
			currentContext = this;
		
			handler = new Handler();
		
			// The flag is checked again inside the lock so that two splash instances created in
			// quick succession start initApp only once. It stays true until closeSplash, or
			// forever if the app has expired.
			if(appInitializing == false) {
				synchronized(appInitializing) {
					if(appInitializing == false) {
						appInitializing = true;
						initApp();
					}
				}
			}
		}
	}
	
	@Override	
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
		
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	private void initApp() {
		updateProgress(1000, 0);
		
		// controllo expire 
		int expireDays = (int) getResources().getInteger(R.integer.app_expire);
		
		if(expireDays >= 0) {
			Resources res = getResources();
			long tstampConfig = res.getInteger(R.integer.tsamp_build);
			// The build stamp is in seconds and the expiry in days, so both are converted to
			// milliseconds. For example, a stamp of 1000 with 2 days gives 1,000,000 + 172,800,000
			// ms. A negative app_expire turns the check off.
			Date expireDate = new Date(tstampConfig * 1000 + expireDays * 3600L * 24 * 1000);
			Log.d(TAG, "Expire date: " + expireDate.toString() + ", tStamp: " + tstampConfig);
			if(expireDate.before(new Date()))  {
				
				Log.e("App expired");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(res.getString(R.string.expired))
					   .setTitle(res.getString(R.string.expired_title))
		    	       .setPositiveButton("Ok", dialogClickListener)
		    	       .show();
				// The splash stays on the expiry dialog and never reaches the background thread;
				// the app closes only when Ok is pressed.
				return;
			}
		}
		
		LocationHelper.requestLocationOnce(this);
		
		Log.d(TAG, "Starting BG tasks...");
		// Data loading runs off the UI thread; all view work goes back through handler.
		Thread t = new Thread(new AppInitRunnable());
		t.start();
	}

	/**
	 * Loads the application data in background, then closes the splash screen.
	 */
	private class AppInitRunnable implements Runnable {
		@Override
		public void run() {

            boolean forceRefresh = true;

				
			// forceRefresh is always true here, so every start asks DataAdapter for fresh data.
			DataAdapter db = DataAdapter.getInstance(SplashScreen.this, forceRefresh);
			M2aApp app = (M2aApp)getApplication();
			app.setLanguage(db.getContentLanguage());
			
			update(100, 90);
			
			//force inflating the home list UI layout
			try {
				// The layout is inflated once and thrown away so the main screen opens faster; any
				// error from it is ignored because the result is never used.
				getLayoutInflater().inflate(R.layout.main_map, null);
			} catch(Exception e) {}
				
			handler.post(new Runnable() {
				@Override
				public void run() {

					
					GcmUtilities.register(getApplicationContext());
					
					closeSplash();
				}
			});
		}
	}
		
	/**
	 * Handlers di splash screen
	 */
	public static void update() {
		// A relative step: with total 0, updateProgress adds 1 to the current progress and keeps
		// the current max.
		update(0, 1);
	}
	
	/**
	 * Handlers di splash screen
	 */
	public static void update(final int total, final int step) {
		// Safe to call from any thread, but it needs handler and currentContext set by a
		// non-message onCreate; otherwise it throws NullPointerException.
		handler.post( new Runnable() {
			@Override
			public void run() {
				currentContext.updateProgress(total, step);
			}
		});
	}
	
	/**
	 * Update the progress bar an animation synchronized with content reading.
	 * @param total	maximum width.
	 * @param step	quantity to increment the progress
	 */
	private void updateProgress(int total, int step) {
		ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		
		int max;
		int newVal;
		// A total of 0 means a relative update (step is added to the progress). Any other total
		// sets both max and progress outright, so update(100, 90) shows 90 of 100.
		if(total == 0) {
			//it's a relative update (the second parameter)		
			max = progress.getMax();
			newVal = step + progress.getProgress();
		} else {
			//it's an absolute max & progress update
			max = total;
			newVal = step;
		}
		
		progress.setMax(max);
		progress.setProgress(newVal);
	}
	
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) { }
	}
	
	private void closeSplash() {
		
		//garbage collect
		System.gc();
		
		// When loading finished early, the thread sleeps what remains of the minimum delay before
		// opening MainActivity: after 1200 ms it sleeps another 1800 ms. This runs on the UI thread.
		if((System.currentTimeMillis() - startTime) < SPLASH_MIN_DELAY) {//If the elapsed time between opening the start Activity & the end of the home list load is shorter than the minimum delay,
			//simulate some work to slow down responsiveness
			updateProgress(100, 98);
			sleep(SPLASH_MIN_DELAY - (System.currentTimeMillis () - startTime));
		}
		updateProgress(100, 100);
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);

		startActivity(intent);
		finish();
		// Clearing the flag lets a later launch initialize the app again. The lock is on the
		// Boolean object held before reassignment.
		synchronized(appInitializing) {
			appInitializing = false;
		}
	}
		
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	    	Log.d(TAG, "Exiting...");
			finish();
	    }
	};
		
	DialogInterface.OnClickListener messageDialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	    	Log.d(TAG, "Showing the application...");
  	    	// If the app is already running, closing this dialog simply returns to it. Otherwise
  	    	// the splash is started again without the message extra, so it performs normal
  	    	// initialization.
  	    	if (m2aApp.isAppRunning()) {
	    			//do nothing
	    	}
	    	else {
	    		//start the application through the splash screen
	    		Intent intent = new Intent(getBaseContext(), SplashScreen.class);
	    		startActivity(intent);
	    	}
	    	finish();
	    }
	};
	
	public boolean isNetworkOnline(int networkType) {
		boolean status = false;
        try { 
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(networkType);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                // If the requested network is not connected, Wi-Fi is checked as a fallback, so a
                // connected Wi-Fi counts as online for any type passed in.
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                    status = true;
                }
            }
        } catch(Exception e) {
        	Log.e(TAG, "Error determining the network condition: " + e.getMessage());
        	return false;
        }
        
        return status;
    }
}
