/*
 * Lists the audio media of the item shown by the parent ItemTabActivity and plays a tapped entry
 * in the embedded AudioPlayer. onCreate takes the item from the parent, so this activity must run
 * inside that tab activity. The media list is loaded once on the UI thread and backs
 * AudiolistAdapter. Playback uses a readable cached file from AssetHelper when one exists and
 * otherwise the media URL; the player is stopped whenever the activity stops.
 */
package com.fenlara.lib.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.ItemTabActivity;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.data.Item;
import com.fenlara.lib.data.Media;
import com.fenlara.lib.util.AssetHelper;
import com.fenlara.lib.util.Log;
import com.fenlara.lib.widget.AudioPlayer;

import java.io.File;
import java.util.List;

/**
 * Activity holding the list of audio files associated with the item/place
 */
public class ItemAudioActivity extends ListActivity {

	private static final String TAG = "ItemAudio";
	
	private AssetHelper assetHelper;
	private AudiolistAdapter adapter;
	private List<Media> audioList;
	private AudioPlayer player;

	/** Intent extra for global access */
	public static final String EXTRA_ITEM= "com.fenlara.extra.audioitem";
	    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.item_audio);

        assetHelper = AssetHelper.getInstance(this);

        // get player
        player = (AudioPlayer) findViewById(R.id.player);
        
        // Get current item from the parent tab activity
        Item item = ((ItemTabActivity)getParent()).getItem();
        
        // Set the icon in the activity layout
        assetHelper.loadImage(item.iconSquare, (ImageView) findViewById(R.id.icon));
        
        final DataAdapter db = DataAdapter.getInstance(this);
        // Only media of type "audio" are listed, in the order DataAdapter returns them.
        audioList = db.getMedia(item.key, "audio");
        Log.d(TAG, "Media: "+ audioList.size());
        
		adapter = new AudiolistAdapter();
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(adapter);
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
        // Stops playback when the activity leaves the screen.
        player.stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Media item = audioList.get(position);
		
		// A local copy is preferred only if it exists and can be read; otherwise the player loads
		// the remote URL. The caption is passed in both cases.
		File cache = assetHelper.getAudioFileFromUrl(item.url);
		if(cache != null && cache.exists() && cache.canRead()){
			player.load(cache.getAbsolutePath(), item.caption);
		}else{
			player.load(item.url, item.caption);
		}
	}
	
	public class AudiolistAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        
        public AudiolistAdapter() {
            inflater = LayoutInflater.from(ItemAudioActivity.this);
        }

		@Override
		public View getView(final int position, View convertView, ViewGroup container) {
			Media item = (Media)getItem(position);
			
            // Inflates a row only when there is no recycled view; the caption is set on every bind
            // so reused rows show the current entry.
            if (convertView == null) {
	            // Inflate a new view hierarchy.
            	convertView = inflater.inflate(R.layout.audio_item, container, false);
            } 
            ((TextView)convertView.findViewById(R.id.title)).setText(item.caption);
            return convertView;
		}

		@Override
		public final int getCount() {
			return audioList.size();
		}

		@Override
		public final Object getItem(int position) {
			return audioList.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// Positions double as ids because the list is fixed after onCreate.
			return position;
		}
		
	}
}
