/*
 * Tells the user whether a newer app version exists, and lets them check again or open the store
 * listing. onCreate picks the button's text and listener from ConfigManager's updatesAvailable
 * flag. A check runs as a CheckUpdate task, which onRetainNonConfigurationInstance hands over
 * while it is still running, and which onCreate reattaches to the new activity. On an update the
 * task shows the parent tab bar's badge and switches the button to the store action. Otherwise it
 * hides the badge and shows a dialog.
 */
package com.fenlara.lib.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.data.ConfigManager;
import com.fenlara.lib.util.UpdateCheckTask;
import com.fenlara.lib.widget.NavBar;
import com.fenlara.lib.widget.TabBar;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends Activity {

	/**
	 * Holding the task lets a repeated tap be ignored while a check is running, and lets a running
	 * check be handed over on recreation.
	 */
	protected CheckUpdate checkUpdateTask;
	/**
	 * Options from the intent, passed to each CheckUpdate; this stays null when the intent has no
	 * options or they fail to parse.
	 */
	private JSONObject json;
	private final String TAG = "Updates";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);

		final NavBar topBar = (NavBar) findViewById(R.id.topbar);

        // Reconnect the running task, if any
        Object task = getLastNonConfigurationInstance();
        // This receives only what onRetainNonConfigurationInstance returned, an unfinished
        // CheckUpdate or null; setContext points the task at this new instance.
        if (task != null && task instanceof CheckUpdate) {
        	checkUpdateTask = (CheckUpdate) task;
        	checkUpdateTask.setContext(this);
        }

		// Check config for hidden topbar
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null && extras.containsKey("com.fenlara.extra.options")) {
			try {
				json = new JSONObject(extras.getString("com.fenlara.extra.options"));
				String styleId = json.optString("styleId");
				if (styleId.equals(getResources().getString(R.string.layout_hiddennavbar_style_id))) {
					topBar.setVisibility(View.GONE);
				}
				

				Log.d(TAG, "Got options: " + json);
			} catch (JSONException je) {
				Log.e(TAG, je.getMessage());
			}
		}
		
		TextView updateText = (TextView) findViewById(R.id.update_text);
		Button button = (Button) findViewById(R.id.checknow);

		ConfigManager cp = ConfigManager.getInstance();

		if(cp.updatesAvailable){
			updateText.setText(R.string.update_available);
			button.setText(R.string.update_update_now);
			button.setOnClickListener(onClickGotoStoreListener);
		}
		else{
			updateText.setText(R.string.update_message);
			button.setText(R.string.update_check_now);
			button.setOnClickListener(onClickCheckForUpdateListener);
		}

	}

	private final View.OnClickListener onClickCheckForUpdateListener = new View.OnClickListener() {
		public void onClick(View v) {
			// A new task starts only when none exists or the last one has finished, because an
			// AsyncTask can be executed only once.
			if (checkUpdateTask == null || 
					checkUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {
				
				CheckUpdate ct = new CheckUpdate(json, UpdateActivity.this);
				ct.execute();
				checkUpdateTask = ct;
			}
		}
	};
	private final View.OnClickListener onClickGotoStoreListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens the market link for this package with ACTION_VIEW; if no app handles it, an
			// error dialog is shown instead.
			final Uri marketUri = Uri.parse("market://details?id=" + UpdateActivity.this.getPackageName());
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
			} catch (ActivityNotFoundException e) {
				// No app can open the market link
				new AlertDialog.Builder(UpdateActivity.this)
				.setTitle(R.string.update_title)
				.setMessage(R.string.update_error)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss();
					}
				}).create().show();
			}
		}
	};
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only an unfinished task is kept, since a finished one has nothing left to report.
		if(checkUpdateTask != null && 
				checkUpdateTask.getStatus() != AsyncTask.Status.FINISHED) {
			return checkUpdateTask;
		}
		return null;
	}	

	private static class CheckUpdate extends UpdateCheckTask<UpdateActivity> {

		public CheckUpdate(JSONObject options, UpdateActivity context) {
			super(options, context);
		}

		@Override
		protected void onUpdate() {	
			// getContext is the activity given at construction or by setContext; the badge index
			// is the view value in the task's JSON, or -1 when it is absent.
			final TabBar tabBar = (TabBar) getContext().getParent().findViewById(R.id.tabbar);
			tabBar.showBadge(getJson().optInt("view", -1));

			final TextView updateText = (TextView) getContext().findViewById(R.id.update_text);
			final Button button = (Button) getContext().findViewById(R.id.checknow);

			updateText.setText(R.string.update_available);
			button.setText(R.string.update_update_now);
			// The nested static class can read the outer private listener, so the button gets the
			// same store action that onCreate sets when an update is already known.
			button.setOnClickListener(getContext().onClickGotoStoreListener);
		}

		@Override
		protected void onNoUpdate() {	
			final TabBar tabBar = (TabBar) getContext().getParent().findViewById(R.id.tabbar);
			tabBar.hideBadge(getJson().optInt("view", -1));

			new AlertDialog.Builder(getContext())
			.setTitle(R.string.update_title)
			.setMessage(R.string.update_nodownload)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					dialog.dismiss();
				}
			}).create().show();
		}
		
	}
}
