/*
 * Robolectric tests of the item detail screens. Each test starts from a reset app and a
 * MainActivity with the data loaded. Items open through showGenericItem and are read back as the
 * group's current child. The tests check the detail texts and which optional parts are shown. They
 * also check that the audio list plays the tapped entry from its URL, and from the cached file
 * once one exists, and that the gallery grid passes the tapped position on to the image pager.
 */
package com.fenlara.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.map2app.Salinas411LocalsGuidetoEverything.ahJzfm1hcDJhcHAtcGxhdGZvcm1yHQsSC1VzZXJBY2NvdW50GPrVXAwLEgNBcHAY7V0M.R;
import com.fenlara.lib.ItemTabActivity;
import com.fenlara.lib.MainActivity;
import com.fenlara.lib.TestSupport;
import com.fenlara.lib.data.DataAdapter;
import com.fenlara.lib.util.AssetHelper;
import com.fenlara.lib.widget.AudioPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ItemScreensTest {

	private static final String AUDIO = "http://localhost:8765/audio/tour.wav";
	private MainActivity main;

	@Before
	public void setUp() {
		TestSupport.reset();
		main = TestSupport.startMain(new Intent());
	}

	/**
	 * Idling lets the child start before it is read back; the cast fails if the item opened some
	 * other kind of screen.
	 */
	private ItemTabActivity open(String key) {
		main.showGenericItem(DataAdapter.getInstance(main).getItem(key));
		TestSupport.idle(50);
		return (ItemTabActivity) TestSupport.current(main);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void itemPageShowsTheItem() {
		ItemTabActivity page = open("museum_art");
		assertEquals("Museum of Modern Art", text(page, R.id.title));
		assertEquals("1 Gallery Street, 00100 Fenlara, Italy", text(page, R.id.address));
		assertEquals("+39 06 1234567", text(page, R.id.telephone));
		assertEquals("Tue-Sun 10:00-18:00", text(page, R.id.hours));
		// The museum has a gallery button and an audio child tab; the info point has neither, and
		// no email row either.
		assertEquals(View.VISIBLE, page.findViewById(R.id.gallerybtn).getVisibility());
		assertTrue(page.getLocalActivityManager().getActivity("audio") instanceof ItemAudioActivity);

		ItemTabActivity info = open("info_point");
		assertEquals(View.GONE, info.findViewById(R.id.gallerybtn).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.email).getVisibility());
		assertNull(info.getLocalActivityManager().getActivity("audio"));
	}

	private static void tapFirst(ListView list) {
		// performItemClick runs the list's item click handling as a tap on row 0 would, so the
		// list must already have laid out that row.
		list.performItemClick(list.getChildAt(0), 0, 0);
		TestSupport.idle(50);
	}

	private static DataSource dataSource(AudioPlayer player) {
		// AudioPlayer keeps its MediaPlayer in a private field named player, which is read by
		// reflection to see which data source was set.
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");
		return shadowOf(mediaPlayer).getDataSource();
	}

	@Test
	public void audioListPlaysTheTappedEntry() throws Exception {
		ItemAudioActivity audio = (ItemAudioActivity) open("museum_art").getLocalActivityManager().getActivity("audio");
		AudioPlayer player = (AudioPlayer) audio.findViewById(R.id.player);
		ListView list = audio.getListView();
		assertEquals("Audio tour", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

		// ShadowMediaPlayer rejects a data source that has no registered media info.
		// MediaInfo(2000, 0) means a 2000 ms duration with no preparation delay, and it must be
		// registered before the tap.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(2000, 0));
		tapFirst(list);
		assertEquals(DataSource.toDataSource(AUDIO), dataSource(player));
		assertEquals("Audio tour", text(audio, R.id.caption));
		Button play = (Button) audio.findViewById(R.id.playbtn);
		// Pause on the button means the tap started playback; one click pauses it and flips the
		// label back.
		assertEquals("Pause", play.getText().toString());
		play.performClick();
		assertEquals("Play", play.getText().toString());

		// The cache path for the URL; once a file is copied there, the next tap plays the local
		// path instead of the URL and needs its own media info.
		File cached = AssetHelper.getInstance(audio).getAudioFileFromUrl(AUDIO);
		Files.copy(new File("stubs/content/audio/tour.wav").toPath(), cached.toPath());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		tapFirst(list);
		assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), dataSource(player));
		assertEquals("Pause", play.getText().toString());
	}

	@Test
	public void galleryShowsThumbnailsAndOpensTheTappedImage() {
		open("museum_art").findViewById(R.id.gallerybtn).performClick();
		TestSupport.idle(50);
		Activity gallery = TestSupport.current(main);
		assertTrue(gallery instanceof ImageGrid);
		GridView grid = (GridView) gallery.findViewById(R.id.grid);
		// The item has two images. Tapping the second thumbnail starts ImageDetailActivity with
		// EXTRA_POSITION 1, and the pager built from that intent opens on page 1 of 2.
		assertEquals(2, grid.getAdapter().getCount());
		grid.getChildAt(1).performClick();

		Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(1, detail.getIntExtra(ImageDetailActivity.EXTRA_POSITION, -1));
		ImageDetailActivity images = Robolectric.buildActivity(ImageDetailActivity.class, detail).setup().get();
		ViewPager pager = (ViewPager) images.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
	}
}
