/*
 * Runs SetRingtoneService under Robolectric with the extras the screens send, then checks four
 * things: the local broadcast it answers with, the media store insert and update it makes, the
 * bytes it writes and the default sound it leaves behind. Each test goes through setSound, which
 * runs handleIntent on the test thread and then drains the main looper, so the broadcast reaches
 * the receiver registered in @Before before any assertion reads heard. Asset tracks come from the
 * app's assets under FOLDER. URL tracks come from a StandInServer on loopback. A missing asset
 * must give ERROR and leave everything as it was.
 */
package com.valmelia.lagu.natal.sekolahminggu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** SetRingtoneService started as the screens start it, heard as their SetRingtoneReceiver hears it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Every action and extra key is P plus a suffix, such as P + "ERROR", and must match the
	 * strings the service uses.
	 */
	private static final String P = "com.valmelia.lagu.natal.sekolahminggu.SetRingtoneService.";
	private static final String FOLDER = "Audio455681/playlist_882550_245788_455681";
	/**
	 * Must exist as an asset under FOLDER, because the first test opens FOLDER + "/" + FILE to get
	 * the expected bytes.
	 */
	private static final String FILE = "song01.ogg";

	@Rule public TemporaryFolder temp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The shadow records insert and update statements and hands out registered output streams, so
	 * the tests can see what reached the media store without a real provider.
	 */
	private final ShadowContentResolver resolver = shadowOf(context.getContentResolver());
	/**
	 * Actions in arrival order; tests read index 0, which throws IndexOutOfBoundsException if
	 * nothing was heard.
	 */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void listenAsTheScreensDo() {
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// With DEFAULT in the filter, a broadcast whose intent carries that category still
		// matches; a filter lacking any category the intent carries rejects it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Only broadcasts sent through the local manager land in heard; a global sendBroadcast
		// would leave it empty.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent intent) { heard.add(intent.getAction()); }
		}, filter);
	}

	private void setSound(String file, int type) {
		// Wraps a bare file name as an ASSET item titled "Malam Kudus" with an empty third
		// argument.
		setSound(new AudioItem(file, "Malam Kudus", "", AudioItem.TrackType.ASSET), type);
	}

	private void setSound(AudioItem item, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
		intent.putExtra(P + "RINGTONE_TYPE", type);
		// handleIntent runs the service's work synchronously, so the files and rows are written
		// when this returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// Local broadcasts are delivered through a main-thread handler, so heard stays empty until
		// the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aRingtoneIsSetFromAnAssetTrack() throws Exception {
		ByteArrayOutputStream asset = new ByteArrayOutputStream();
		try (InputStream in = context.getAssets().open(FOLDER + "/" + FILE)) {
			// The expected bytes are read before the service runs, copied one byte at a time.
			for (int b; (b = in.read()) != -1; ) asset.write(b);
		}
		// The media store hands out row 1; what the service writes into it is kept here.
		Uri row = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// From here on, opening an output stream on row gives written, which captures the copied
		// audio.
		resolver.registerOutputStream(row, written);
		setSound(FILE, RingtoneManager.TYPE_RINGTONE);
		assertEquals(P + "RINGTONE_SET", heard.get(0));
		ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
		// The row must land in the ringtones folder with a trailing slash, e.g. "Ringtones/".
		assertEquals(Environment.DIRECTORY_RINGTONES + "/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals(FILE, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		// For TYPE_RINGTONE only the ringtone flag is set; the alarm test does not check these
		// flags.
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertArrayEquals(asset.toByteArray(), written.toByteArray());
		// The first update must clear IS_PENDING to 0, publishing the row after its bytes are
		// written.
		assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
		// The default ringtone must now point at the inserted row.
		assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void remoteTrackIsDownloadedIntoTheSound() throws Exception {
		File folder = temp.newFolder();
		// Nine bytes beginning with an ID3 marker; only their exact copy into the row is checked.
		byte[] song = { 'I', 'D', '3', 4, 0, 0, 9, 8, 7 };
		Files.write(new File(folder, "gloria.mp3").toPath(), song);
		// try-with-resources stops the server even when an assertion fails.
		try (StandInServer server = new StandInServer(folder)) {
			Uri row = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
			ByteArrayOutputStream written = new ByteArrayOutputStream();
			resolver.registerOutputStream(row, written);
			setSound(new AudioItem(server.url() + "/gloria.mp3", "Gloria", "", AudioItem.TrackType.URL), RingtoneManager.TYPE_ALARM);
			assertEquals(P + "RINGTONE_SET", heard.get(0));
			// The display name is the last path segment of the URL, "gloria.mp3", not the title
			// "Gloria".
			assertEquals("gloria.mp3", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			assertArrayEquals(song, written.toByteArray());
			assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
		}
	}

	@Test
	public void missingAssetIsAnsweredWithErrorAndTheDefaultStays() {
		Uri before = Uri.parse("content://media/internal/audio/media/7");
		// A known default is set first, so the test can show it is untouched after the failure.
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, before);
		setSound("no-such-song.mp3", RingtoneManager.TYPE_RINGTONE);
		assertEquals(P + "ERROR", heard.get(0));
		// No insert at all: the failure comes before the media store is touched.
		assertTrue(resolver.getInsertStatements().isEmpty());
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}
}
