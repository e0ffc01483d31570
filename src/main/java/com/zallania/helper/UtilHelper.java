/*
 * Helpers over the file system: free space at a path through StatFs, and deletion of a whole tree.
 */
package com.zallania.helper;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

/**
 * File system helpers for installing the app's data.
 */
public class UtilHelper {

	public UtilHelper(Context context){
	}

	/** The bytes available to the app at the given path. */
	public long getExternalAvailableSpaceInBytesForPath(String path){
		StatFs stat = new StatFs(path);
		return stat.getAvailableBytes();
	}

	/** Deletes the file, or the folder with all it holds. A missing path is no error. */
	public void deleteRecursive(String path){
		File file = new File(path);
		// listFiles gives null for a plain file or a missing path, which ends the recursion;
		// children go first because a folder that still has contents is not deleted.
		File[] children = file.listFiles();
		if(children != null){
			for(File child : children){
				deleteRecursive(child.getPath());
			}
		}
		file.delete();
	}
}
