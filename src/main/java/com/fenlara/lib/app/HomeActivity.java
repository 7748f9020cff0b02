/*
 * Configures an inherited list screen from intent extras, then starts two background database
 * tasks for the given key. An optional JSON options extra can replace the key and can hide the top
 * bar. It can also add a banner header, whose link is tagged with analytics query parameters by
 * `createAnalyticsUri` and `getAnalyticsQuery`. It can also show an info button that opens a
 * credits dialog.
 */
package com.fenlara.lib.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.util.Log;
import com.fenlara.lib.widget.GenericListActivity;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home 
 * Activity per la visualizzazione della lista dei luoghi
 * preferiti iniziale.
 */
public class HomeActivity extends GenericListActivity {
	
	private static final String TAG = "Home";

	public final static String EXTRA_TYPE = "com.fenlara.extra.type";
	public final static String EXTRA_TITLE = "com.fenlara.extra.title";
	public final static String EXTRA_KEY = "com.fenlara.extra.key";
	public final static String EXTRA_MESSAGE = "com.fenlara.extra.message";
	
	private boolean clearstack = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		//set default title
		setTitle(getString(R.string.app_name));
		
		// Reset to 0 before reading extras, so a missing type extra always gives type 0.
		listType = 0;
		
		if(extras != null) {
			if(extras.containsKey(EXTRA_TYPE)) {
				listType = extras.getInt(EXTRA_TYPE);
			}
			
			if(extras.containsKey(EXTRA_TITLE)) {
				setTitle(extras.getString(EXTRA_TITLE));
			}
			
			if(extras.containsKey(EXTRA_KEY)) {
				key = extras.getString(EXTRA_KEY);
			}
			
			if(extras.containsKey("com.fenlara.extra.clearstack")) {
				clearstack = extras.getBoolean("com.fenlara.extra.clearstack");
			}
			
			if(extras.containsKey("com.fenlara.extra.options")) {
				try {
					JSONObject json = new JSONObject(extras.getString("com.fenlara.extra.options"));
					Log.d(TAG, "Got options: " + json.toString(2));
					
					// When options are present, the key comes from "ref" and overrides any key
					// passed in EXTRA_KEY.
					key = json.optString("ref");
					
					String styleId = json.optString("styleId");

					// The top bar is hidden only when styleId exactly matches the hidden-navbar
					// style id resource.
					if(styleId.equals(getResources().getString(R.string.layout_hiddennavbar_style_id))) {
						topBar.setVisibility(View.GONE);	
					}
					
					View banner = getBanner(json);
					if(banner != null) {
						getListView().addHeaderView(banner);
					}
					
					// Compared case-insensitively, unlike showBanner, which must be exactly
					// "true".
					boolean showInfoBar = json.optString("showInfo", "false").equalsIgnoreCase("true");
					
					if(showInfoBar) {
						topBar.setRightDrawableResource(R.drawable.btn_info);
						topBar.setRightBtnAction( new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onInfoBtnClick(HomeActivity.this);
							}
						});
						topBar.showRightBtn();
						
					} else {
						topBar.hideRightBtn();
					}

				} catch (JSONException e) {
					// A JSONException thrown from getBanner lands here, so the info-button setup
					// after it is skipped.
					Log.e(TAG, "Error parsing tabs config.json: " + e.getMessage());
				}
			}
		}
		
		// Both tasks start only after the options have been parsed, so they use the key from "ref"
		// when one is present.
		new DbListTask().execute(key, sort);	
		new DbItineraryTask().execute(key);
	}
	
	private View getBanner(JSONObject json) throws JSONException {
		
		View banner = null;
		boolean showBanner = false;
		String bannerUrl = null;
		
		// showBanner is accepted in two forms: an object with "@text" and "@url", or a plain
		// string. In the object form, a missing attribute throws and aborts the options handling.
		if(json.optJSONObject("showBanner") != null) {
			//testo + url analytics
			showBanner = json.getJSONObject("showBanner").getString("@text").equals("true");
			bannerUrl = json.getJSONObject("showBanner").getString("@url");
		} else if(json.optString("showBanner", null) != null)  {
			//showBanner as simple text attribute (true/false)
			showBanner = json.getString("showBanner").equals("true");
		}
		
		if(showBanner) {
			banner = getLayoutInflater().inflate(R.layout.home_banner, null);
			// A banner without a URL is shown but does nothing when tapped.
			if(bannerUrl != null) {
				final Uri uri = createAnalyticsUri(bannerUrl, "banner");
				
				banner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				});
			}
		}
		
		return banner;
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
	
	@Override
	public void onBackPressed() {
		// back from the POI Lists to the categories
		if(getParent() != null) {
			//esco dall'ActivityGroup
			getParent().onBackPressed();
		}
	}
	
	public static void onInfoBtnClick(Context context) {
		final Dialog d = new Dialog(context);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.info_dialog);

		String authorCredits = context.getString(R.string.config_credits_light);
		// The credits line is filled in only when the credits resource has text; otherwise the
		// layout's default text stays.
		if(authorCredits != null && authorCredits.length() != 0) {
			TextView aboutAuthor = (TextView) d.findViewById(R.id.about_author);
			aboutAuthor.setText(Html.fromHtml(context.getString(R.string.info_about_author) + authorCredits));
		}

		d.show();
	}
	
	private Uri createAnalyticsUri(String existingUrl, String term) {
		// Parsing the raw string first gives the fallback result if URL or URI construction
		// throws.
		Uri uri = Uri.parse(existingUrl);
		
		try {
			URL url = new URL(existingUrl);
			
			// The seven-argument URI constructor rebuilds the address with the extended query,
			// keeping the port, user info and fragment.
			URI uriHelper = new URI(
					url.getProtocol(),
					url.getUserInfo(),
					url.getHost(),
					url.getPort(),
					url.getPath(),
					getAnalyticsQuery(url.getQuery(), term),
					url.getRef());
			
			uri = Uri.parse(uriHelper.toString());
			
		} catch (Exception e) {
			Log.e(TAG, "Error creating analytics URL: " + e.getMessage());
		}
		
		return uri;
	}
	
	private String getAnalyticsQuery(String existingQuery, String term) {
		StringBuilder analyticsQuery = new StringBuilder(256);
		
		// For an existing query "a=1" and term "banner", the result starts
		// "a=1&utm_source=mobile&utm_medium=android&utm_campaign=native+app&utm_term=banner". The
		// utm_content parameter then follows with the URL-encoded guide title.
		if(existingQuery != null) {
			analyticsQuery.append(existingQuery);
			analyticsQuery.append("&");
		}

        // append analytics params
		analyticsQuery.append("utm_source=mobile&utm_medium=android&utm_campaign=native+app");
		
		try {
			analyticsQuery.append("&utm_term=");
			analyticsQuery.append(URLEncoder.encode(term, "UTF-8"));
			
			analyticsQuery.append("&utm_content=");
			analyticsQuery.append(URLEncoder.encode(getResources().getString(R.string.guide_title), "UTF-8"));
		} catch(UnsupportedEncodingException e) {}
		
		return analyticsQuery.toString();
	}
	
}
