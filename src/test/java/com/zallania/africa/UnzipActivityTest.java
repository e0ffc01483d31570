/*
 * Drives UnzipActivity end to end: each test writes an expansion zip, lets GuideActivity build the
 * intent, sets UnzipActivity up from it, then advances the main looper and waits on the worker
 * before checking files, preferences, dialogs and the result. ShadowSdCard adds a second external
 * folder so the SD card prompt appears, and setUp gives the device folder room to pass the space
 * check.
 */
package com.zallania.africa;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UnzipActivityTest {

	/** A device with an SD card: its folder is the second of getExternalFilesDirs. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ShadowSdCard extends ShadowContextImpl {
		/**
		 * Kept under the cache folder, apart from the device's external files folder, so tests can
		 * tell which one received the data.
		 */
		static File card(){
			return new File(RuntimeEnvironment.getApplication().getCacheDir(), "sdcard");
		}

		@Implementation
		protected File[] getExternalFilesDirs(String type){
			card().mkdirs();
			// Second entry, matching the dirs[1] that Common.getSdPath reads.
			return new File[]{getExternalFilesDir(type), card()};
		}
	}

	/**
	 * Seven file entries and one directory entry; extraction is expected to leave out the __MACOSX
	 * and ../ entries, so five files land.
	 */
	static final String[] EXPANSION = {"html/", "html/index.html", "html/css/site.css", "images/map.png", "shared/style.css",
			"about.txt", "__MACOSX/._about.txt", "../outside.txt"};

	Context app = RuntimeEnvironment.getApplication();
	File device = app.getExternalFilesDir(null);

	@Before
	public void setUp(){
		// At 4096 bytes a block, 300000 available blocks are 1,228,800,000 bytes, above the
		// 204,800 blocks (838,860,800 bytes) that tooLittleSpaceShowsMemoryFull falls one short
		// of.
		ShadowStatFs.registerStats(device, 300000, 300000, 300000);
	}

	/** Writes the expansion zip where GuideActivity looks for it, each file holding its name. */
	static File writeExpansion(Context context, String... names) throws IOException {
		// The device's shared storage, which holds the OBB folder.
		ShadowEnvironment.addExternalDir("storage");
		// The same name GuideActivity.onCreate builds, such as main.1.<package>.obb for kVersion
		// 1.
		File obb = new File(context.getObbDir(), "main." + GuideActivity.kVersion + "." + context.getPackageName() + ".obb");
		obb.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
		for(String name : names){
			zip.putNextEntry(new ZipEntry(name));
			// Names ending in "/" become directory entries, so they get no bytes.
			zip.write(name.endsWith("/") ? new byte[0] : name.getBytes());
		}
		zip.close();
		return obb;
	}

	/** Starts the launcher, then UnzipActivity from the intent that it starts. */
	UnzipActivity start(){
		// The launcher starts UnzipActivity only while no version is stored, so this needs fresh
		// preferences.
		Intent intent = shadowOf(Robolectric.setupActivity(GuideActivity.class)).getNextStartedActivity();
		return Robolectric.buildActivity(UnzipActivity.class, intent).setup().get();
	}

	/**
	 * Runs the extraction that is posted for 500 ms later, then, once the worker has done a full
	 * run, what it posted to the main thread.
	 */
	static void extract(UnzipActivity activity) throws InterruptedException {
		shadowOf(getMainLooper()).runOneTask();
		// At most 1000 waits of 10 ms, so a stuck worker fails the test after about 10 seconds
		// instead of hanging it.
		for(int i = 0; i < 1000 && activity.unzipping; i++){
			Thread.sleep(10);
		}
		shadowOf(getMainLooper()).idle();
	}

	/** Presses a button of the latest dialog, checking its title first when one is given. */
	static void press(String title, int button){
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// installWithCard passes null, since it checks only which folder is used.
		if(title != null) assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		// Runs what the click handler posted to the main thread.
		shadowOf(getMainLooper()).idle();
	}

	static void assertResult(UnzipActivity activity, boolean success){
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// The fallback is the opposite of the expected value, so a missing "success" extra fails
		// either way.
		assertEquals(success, result.getBooleanExtra("success", !success));
		// Defaulting to true makes a missing "download" extra fail too.
		assertFalse(result.getBooleanExtra("download", true));
	}

	@Test
	public void extractsTheExpansionIntoTheMainDirectory() throws Exception {
		writeExpansion(app, EXPANSION);
		// A file left from an earlier install, which extraction must remove.
		File stale = new File(device, "html/old.html");
		stale.getParentFile().mkdirs();
		stale.createNewFile();

		UnzipActivity activity = start();
		extract(activity);

		for(String name : new String[]{"html/index.html", "html/css/site.css", "images/map.png", "shared/style.css", "about.txt"}){
			assertTrue(name, new File(device, name).isFile());
		}
		assertFalse(new File(device, "__MACOSX").exists());
		// The "../" entry would resolve to the device folder's parent.
		assertFalse(new File(device.getParentFile(), "outside.txt").exists());
		assertFalse(stale.exists());
		// The progress posted at the first entry runs once all seven file entries are counted.
		assertEquals("100% Complete", ((TextView) activity.findViewById(R.id.unzip_progress)).getText().toString());
		// The version is stored only on success, so later launches skip extraction.
		assertEquals(GuideActivity.kVersion, app.getSharedPreferences(GuideActivity.PREFS, 0).getInt("version", 0));
		assertResult(activity, true);
	}

	@Test
	public void aMissingExpansionShowsAnError() throws Exception {
		// The storage folder exists but no zip is written, so the expansion is missing.
		ShadowEnvironment.addExternalDir("storage");
		assertShowsError(start());
	}

	@Test
	public void anEntryThatFailsEveryAttemptShowsAnError() throws Exception {
		// Called with no names for its setup and path; its empty zip is overwritten below.
		File obb = writeExpansion(app);
		byte[] data = "Africa".getBytes();
		CRC32 crc = new CRC32();
		crc.update(data);
		ZipEntry entry = new ZipEntry("about.txt");
		// STORED keeps the bytes uncompressed so "Africa" can be found in the file; a stored entry
		// needs its size and CRC before putNextEntry.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		entry.setCrc(crc.getValue());
		try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))){
			zip.putNextEntry(entry);
			zip.write(data);
		}
		// A byte of the entry changes after its CRC is written, so each read of it fails.
		byte[] bytes = Files.readAllBytes(obb.toPath());
		// ISO_8859_1 maps each byte to one char, so the string index is the byte offset; the
		// header holds only "about.txt", so the first match is the data, and its 'A' becomes 'a'.
		bytes[new String(bytes, StandardCharsets.ISO_8859_1).indexOf("Africa")] = 'a';
		Files.write(obb.toPath(), bytes);

		assertShowsError(start());
	}

	/** Runs a failing extraction, then checks its "Error" dialog and what OK hands back. */
	void assertShowsError(UnzipActivity activity) throws Exception {
		// Moves the clock past the 500 ms delay so the extraction starts.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		// A failed run leaves unzipping set, so the wait is for the dialog.
		for(int i = 0; i < 1000 && ShadowAlertDialog.getLatestAlertDialog() == null; i++){
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}

		press("Error", AlertDialog.BUTTON_NEUTRAL);
		assertResult(activity, false);
		// A failed run stores no version.
		assertEquals(0, app.getSharedPreferences(GuideActivity.PREFS, 0).getInt("version", 0));
	}

	@Test
	public void tooLittleSpaceShowsMemoryFull() throws Exception {
		// One block short of 800 MB, in blocks of 4096 bytes.
		ShadowStatFs.registerStats(device, 300000, 204799, 204799);

		// No zip is written, since the dialog appears during start, before any extraction.
		UnzipActivity activity = start();
		press("Memory Full", AlertDialog.BUTTON_NEUTRAL);

		assertTrue(activity.isFinishing());
		assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("success", true));
		assertFalse(new File(device, "html").exists());
	}

	/** Answers the SD card prompt and returns the folder that the data landed in. */
	File installWithCard(int answer) throws Exception {
		writeExpansion(app, EXPANSION);
		// Gives the card room too, so the space check passes there.
		ShadowStatFs.registerStats(ShadowSdCard.card(), 300000, 300000, 300000);
		UnzipActivity activity = start();
		press(null, answer);
		extract(activity);
		assertResult(activity, true);
		String sdpath = app.getSharedPreferences(GuideActivity.PREFS, 0).getString("sdpath", null);
		// A stored "" stands for the default device folder, as in Common.getMainDirectory.
		return sdpath.equals("") ? device : new File(sdpath);
	}

	@Test
	@Config(shadows = ShadowSdCard.class)
	public void yesPutsTheDataOnTheSdCard() throws Exception {
		File main = installWithCard(AlertDialog.BUTTON_POSITIVE);

		assertEquals(ShadowSdCard.card(), main);
		assertTrue(new File(main, "html/index.html").isFile());
		// Nothing lands in the device folder when the card is chosen.
		assertFalse(new File(device, "html").exists());
	}

	@Test
	@Config(shadows = ShadowSdCard.class)
	public void noPutsTheDataInTheDefaultFolder() throws Exception {
		File main = installWithCard(AlertDialog.BUTTON_NEGATIVE);

		assertEquals(device, main);
		assertTrue(new File(main, "html/index.html").isFile());
		assertFalse(new File(ShadowSdCard.card(), "html").exists());
	}
}
