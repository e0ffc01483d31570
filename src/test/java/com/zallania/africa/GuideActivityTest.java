/*
 * Checks both branches of the launcher's version check: with nothing stored it counts the
 * expansion's files and starts UnzipActivity on the zip's path, and with kVersion stored it starts
 * nothing.
 */
package com.zallania.africa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	Context app = RuntimeEnvironment.getApplication();

	@Test
	public void startsUnzipOnTheExpansionAndCountsItsFiles() throws Exception {
		// Writing through writeExpansion puts the zip at the exact path onCreate builds.
		File obb = UnzipActivityTest.writeExpansion(app, "html/", "html/a.html", "images/b.png", "c.txt");

		Intent intent = shadowOf(Robolectric.setupActivity(GuideActivity.class)).getNextStartedActivity();

		assertEquals(UnzipActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(obb.getPath(), intent.getStringExtra("expansionPath"));
		// Four entries, but "html/" is a directory, so three.
		assertEquals(3, GuideActivity.totalzipfiles);
	}

	@Test
	public void startsNothingOnceTheVersionIsInstalled() throws Exception {
		UnzipActivityTest.writeExpansion(app, "c.txt");
		// Stored before the activity is set up, since onCreate reads it only once.
		app.getSharedPreferences(GuideActivity.PREFS, 0).edit().putInt("version", GuideActivity.kVersion).commit();

		assertNull(shadowOf(Robolectric.setupActivity(GuideActivity.class)).getNextStartedActivity());
	}
}
