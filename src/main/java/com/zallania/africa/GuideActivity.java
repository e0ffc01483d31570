/*
 * Decides at launch whether the expansion data still needs installing: while the stored "version"
 * differs from kVersion, it counts the zip's file entries into the static totalzipfiles and then
 * hands the zip's path to UnzipActivity.
 */
package com.zallania.africa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The launcher. Until the data of kVersion is installed, it counts the files in the expansion zip
 * and starts UnzipActivity on it.
 */
public class GuideActivity extends Activity {

	public static final String PREFS = "GuidePrefs";
	public static final String TAG = "Guide";
	public static final int kVersion = 1;
	// The number of file entries in the expansion zip, which UnzipActivity's progress divides by.
	public static int totalzipfiles = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing value reads as 0, so a fresh install always goes through extraction until a
		// successful run stores the version.
		if(getSharedPreferences(PREFS, 0).getInt("version", 0) != kVersion){
			File expansion = new File(getObbDir(), "main." + kVersion + "." + getPackageName() + ".obb");
			// Reset first, so a second launch does not add to an earlier count.
			totalzipfiles = 0;
			try{
				ZipFile zip = new ZipFile(expansion);
				for(Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();){
					// Directory entries are skipped: "html/", "html/a.html", "images/b.png" and
					// "c.txt" count as 3.
					if(!e.nextElement().isDirectory()) totalzipfiles++;
				}
				zip.close();
			}catch(Exception e){
				// UnzipActivity reports a missing or broken zip.
				Log.v(TAG, e.toString());
			}
			Intent intent = new Intent(this, UnzipActivity.class);
			intent.putExtra("expansionPath", expansion.getPath());
			startActivityForResult(intent, 0);
		}
	}
}
