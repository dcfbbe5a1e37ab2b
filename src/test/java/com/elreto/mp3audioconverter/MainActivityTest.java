/*
 * Robolectric tests that drive MainActivity through its buttons, its file chooser dialog and a
 * real conversion, and that also call GlobaleState and ConverterBackendNative directly. The
 * helpers work together. select opens the chooser, items reads its labels, pick clicks one and
 * returns the next dialog, and convert chains these with the convert button and then polls the
 * progress label. Each test places its input files under the emulated external storage before
 * building the activity, because the chooser lists that folder.
 */
package com.elreto.mp3audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import tmn.mp3converter.ConverterBackendNative;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The emulated external storage root. Tests create their inputs here, and media() copies
	 * fixtures into it.
	 */
	private final File storage = Environment.getExternalStorageDirectory();

	@Test
	public void startShowsTheScreenWithOnlySelectEnabled() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(activity.findViewById(R.id.selectbtn).isEnabled());
		assertFalse(activity.findViewById(R.id.convbtn).isEnabled());
		assertFalse(activity.findViewById(R.id.abort).isEnabled());
		assertFalse(activity.findViewById(R.id.play).isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.bar).getVisibility());
		// The stub Tracker logs each hit under the tag Tracker and adds the screen name as &cd, so
		// the first hit should name the home screen.
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("Song List Home"));
		// The stub AdView only shows "Ad" once loadAd has been called, so this checks that the
		// banner was loaded.
		assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
	}

	@Test
	public void noConnectionAsksToEnableDataAndYesOpensTheSettings() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null info for both mobile and Wi-Fi leaves the device with no connection.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main-looper work so that the settings intent is recorded before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.settings.DATA_ROAMING_SETTINGS",
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void chooserListsFoldersAndMediaAndNavigates() throws IOException {
		new File(storage, "Music").mkdirs();
		// notes.txt is not media and .hidden.mp4 starts with a dot, so the expected list below
		// leaves both out.
		for (String name : new String[] { "clip.mp4", "notes.txt", ".hidden.mp4", "Music/song.ogg" }) {
			new File(storage, name).createNewFile();
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		AlertDialog dialog = select(activity);
		// The listing order depends on the file system, so the entries are sorted before
		// comparing.
		assertEquals(Arrays.asList("Music", "clip.mp4"), sorted(items(dialog)));
		dialog = pick(dialog, "Music");
		// This is not sorted, because "Up" is expected as the first entry of any subfolder.
		assertEquals(Arrays.asList("Up", "song.ogg"), items(dialog));
		dialog = pick(dialog, "Up");
		assertEquals(Arrays.asList("Music", "clip.mp4"), sorted(items(dialog)));
		pick(dialog, "clip.mp4");
		// No clip.mp3 exists yet, so play stays disabled while convert becomes enabled.
		assertTrue(activity.findViewById(R.id.convbtn).isEnabled());
		assertFalse(activity.findViewById(R.id.play).isEnabled());
	}

	@Test
	public void chooserOpensEmptyWhenTheStorageCannotBeListed() throws IOException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// a file where the storage folder should be: listing it fails
		storage.delete();
		storage.createNewFile();

		// Expects an empty chooser rather than an exception.
		assertEquals(0, items(select(activity)).size());
	}

	@Test
	public void playHandsAnExistingMp3ToAPlayer() throws IOException {
		new File(storage, "clip.mp4").createNewFile();
		File mp3 = new File(storage, "clip.mp3");
		mp3.createNewFile();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Play is expected to open the mp3 that shares the picked file's base name: clip.mp4 leads
		// to clip.mp3.
		pick(select(activity), "clip.mp4");
		activity.findViewById(R.id.play).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(mp3), intent.getData());
		assertEquals("audio/*", intent.getType());
	}

	@Test
	public void trackersAreKeptOnePerName() {
		GlobaleState app = (GlobaleState) RuntimeEnvironment.getApplication();

		// getTracker must cache by name: the same name gives the same instance and different names
		// give different ones.
		assertSame(app.getTracker(GlobaleState.TrackerName.APP_TRACKER),
				app.getTracker(GlobaleState.TrackerName.APP_TRACKER));
		assertNotSame(app.getTracker(GlobaleState.TrackerName.GLOBAL_TRACKER),
				app.getTracker(GlobaleState.TrackerName.ECOMMERCE_TRACKER));
	}

	@Test
	public void convertsTwoFilesOneAfterTheOtherOnOneScreen() throws Exception {
		File clip = media("clip.m4a");
		File voice = media("voice.ogg");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		convert(controller, clip);
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progconv)).getProgress());
		assertTrue(activity.findViewById(R.id.play).isEnabled());
		assertFalse(activity.findViewById(R.id.abort).isEnabled());
		byte[] mp3 = Files.readAllBytes(new File(storage, "clip.mp3").toPath());
		// an MPEG-1 Layer III frame at 128 kbit/s, about 1.5 s of it
		assertEquals(0xFF, mp3[0] & 0xFF);
		assertEquals(0xFA, mp3[1] & 0xFE);
		// Bitrate index 9 in the MPEG-1 Layer III table is 128 kbit/s.
		assertEquals(9, (mp3[2] & 0xF0) >> 4);
		// 128 kbit/s is 16000 bytes per second, so 1.5 s is about 24000 bytes. The bounds leave
		// room for padding and tags.
		assertTrue(mp3.length > 18000 && mp3.length < 32000);

		// 8 kHz mono in: an MPEG-2 frame at 128 kbit/s
		convert(controller, voice);
		mp3 = Files.readAllBytes(new File(storage, "voice.mp3").toPath());
		// 1111 0010 has version bits 10, which is MPEG-2. Bitrate index 12 in the MPEG-2 Layer III
		// table is again 128 kbit/s.
		assertEquals(0xF2, mp3[1] & 0xFE);
		assertEquals(12, (mp3[2] & 0xF0) >> 4);
	}

	@Test
	public void abortStopsTheConversionAndRelaunchesTheScreen() throws Exception {
		File clip = media("clip.m4a");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		pick(select(activity), clip.getName());
		activity.findViewById(R.id.convbtn).performClick();
		// Abort is clicked before the looper is idled, so the conversion should still be running.
		activity.findViewById(R.id.abort).performClick();
		assertEquals("Progress: aborted", label(activity));
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The screen is expected to start a fresh MainActivity and finish itself.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void converterFailsOnAbortAndOnInputThatIsNotMedia() throws Exception {
		File clip = media("clip.m4a");
		File text = new File(storage, "notes.mp4");
		Files.write(text.toPath(), "not a media file".getBytes());
		ConverterBackendNative converter = new ConverterBackendNative();

		converter.setAbort(1);
		// A nonzero return is expected once the abort flag is set before the call.
		assertNotEquals(0, converter.convert(clip.getPath(), storage + "/aborted.mp3", 128));
		converter.setAbort(0);
		// The flag is cleared first, so this failure can only come from the input not being media.
		assertNotEquals(0, converter.convert(text.getPath(), storage + "/notes.mp3", 128));
	}

	private File media(String name) throws IOException {
		File file = new File(storage, name);
		// The path is relative to the working directory. REPLACE_EXISTING lets a second call
		// overwrite an earlier copy.
		try (InputStream in = Files.newInputStream(new File("src/test/media", name).toPath())) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/**
	 * Chooses the file and converts it, idling the main looper until the screen says it is done. Convert
	 * shows the interstitial ad, which covers the screen until it is closed.
	 */
	private static void convert(ActivityController<MainActivity> controller, File input) throws InterruptedException {
		MainActivity activity = controller.get();
		pick(select(activity), input.getName());
		activity.findViewById(R.id.convbtn).performClick();
		// This cycle imitates the screen being covered by the full-screen ad and then uncovered.
		controller.pause().stop().restart().resume();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bar).getVisibility());
		// Polls for at most 60 s. Each pass advances the looper clock by 800 ms to run posted
		// progress updates and sleeps briefly so the background conversion gets real time. On
		// timeout, the assert below fails.
		long end = System.currentTimeMillis() + 60000;
		while (!label(activity).equals("Progress: Completed") && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
			Thread.sleep(20);
		}
		assertEquals("Progress: Completed", label(activity));
	}

	private static String label(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.pbTv)).getText().toString();
	}

	private static AlertDialog select(MainActivity activity) {
		activity.findViewById(R.id.selectbtn).performClick();
		// Advances the main looper so that the posted work showing the chooser runs before the
		// dialog is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static AlertDialog pick(AlertDialog dialog, String name) {
		// The position is looked up by exact label, so the name must match an item's text.
		shadowOf(dialog).clickOnItem(items(dialog).indexOf(name));
		shadowOf(Looper.getMainLooper()).idle();
		// After picking a folder this is the new listing; the folder test relies on that.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> items(AlertDialog dialog) {
		ListAdapter adapter = dialog.getListView().getAdapter();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// toString of each adapter item gives the label that pick and the assertions match.
			items.add(adapter.getItem(i).toString());
		}
		return items;
	}

	private static List<String> sorted(List<String> items) {
		// A null comparator sorts by natural String order, where uppercase sorts first: "Music"
		// comes before "clip.mp4" because 'M' is 77 and 'c' is 99.
		items.sort(null);
		return items;
	}
}
