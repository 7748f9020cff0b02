/*
 * Plays one source at a time: load releases any previous MediaPlayer, creates a new one and
 * prepares it asynchronously, and onPrepared starts playback. The button toggles pause and play;
 * its enabled state changes only in showPlaying, which enables it only while a player exists, so
 * its click handler never meets a null player.
 */
package com.fenlara.lib.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.util.Log;

/**
 * Plays one audio file or address at a time, showing its caption and a play/pause button.
 */
public class AudioPlayer extends LinearLayout implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener {

	private static final String TAG = "AudioPlayer";

	private final Button playButton;
	private final TextView caption;
	private MediaPlayer player;

	public AudioPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.audio_player, this);
		playButton = (Button) findViewById(R.id.playbtn);
		caption = (TextView) findViewById(R.id.caption);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player.isPlaying()) {
					player.pause();
				} else {
					player.start();
				}
				// Reads the state back from the player rather than assuming the toggle worked.
				showPlaying(player.isPlaying());
			}
		});
		showPlaying(false);
	}

	/** Plays path (a file or an address) and shows caption. */
	public void load(String path, String caption) {
		// Releases the old player first, which also leaves the button disabled until the new one
		// is prepared.
		stop();
		this.caption.setText(caption);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(path);
			player.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "Can't play " + path + ": " + e.getMessage());
			// A bad path or address leaves no player, so the button stays disabled.
			stop();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		showPlaying(true);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The player is kept, so the button stays enabled and a click starts playback again from
		// the beginning.
		showPlaying(false);
	}

	public void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
		showPlaying(false);
	}

	private void showPlaying(boolean playing) {
		playButton.setText(playing ? R.string.pause : R.string.play);
		playButton.setEnabled(player != null);
	}
}
