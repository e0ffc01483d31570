/*
 * Resolves where the app's data lives: a non-empty "sdpath" preference replaces the default
 * external files folder as the main folder, and the html, images and shared folders all follow it.
 */
package com.zallania.africa;

import android.content.Context;

import java.io.File;

/**
 * The folders that the app's data lives in, on the device or on the SD card the user chose.
 */
public class Common {

	Context context;

	public Common(Context context){
		this.context = context;
	}

	/** The app's folder on a removable SD card, or "" when there is none. */
	public String getSdPath(){
		File[] dirs = context.getExternalFilesDirs(null);
		// The first entry is the device's own folder; a later entry is null while its volume is
		// unmounted, so no card gives "".
		if(dirs.length > 1 && dirs[1] != null){
			return dirs[1].getPath();
		}
		return "";
	}

	public File getMainDirectory(){
		String sdpath = context.getSharedPreferences(GuideActivity.PREFS, 0).getString("sdpath", "");
		if(!sdpath.equals("")){
			return new File(sdpath);
		}
		return context.getExternalFilesDir(null);
	}

	public File getHtmlDirectory(){
		return new File(getMainDirectory(), "html");
	}

	public File getImagesDirectory(){
		return new File(getMainDirectory(), "images");
	}

	public File getSharedDirectory(){
		return new File(getMainDirectory(), "shared");
	}
}
