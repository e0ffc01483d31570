/*
 * Extracts a zip expansion file, whose path comes in the launching intent, into the app's main
 * data directory and returns the outcome to the caller as intent extras. On resume it may first
 * ask whether to store data on an SD card, then checks for free space, clears the old html, images
 * and shared folders, and runs the extraction on a worker thread. The worker and the UI thread
 * share the fields filesunzipped and success. Progress and the final result are posted back with
 * runOnUiThread.
 */
package com.zallania.africa;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.TextView;

import com.zallania.helper.UtilHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipActivity extends Activity {
	
    /**
     * Counts every non-directory entry, skipped ones included, so that showProgress can compare it
     * with GuideActivity.totalzipfiles.
     */
    int filesunzipped = 0;
    /**
     * Written by unzipFile for each attempt and by unzipExpansion for the whole run. unzipComplete
     * reads it on the UI thread.
     */
    boolean success = false;
    /**
     * Keeps onResume from starting a second run on the same instance. It is cleared only after a
     * run completes.
     */
    boolean unzipping = false;
    Common common;
    UtilHelper util;
    PowerManager.WakeLock wakelock;
    String expansionPath = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unzip);
		common = new Common(this);
		util = new UtilHelper(this);
		// The launching intent must carry extras with the "expansionPath" key, since getExtras()
		// is dereferenced directly.
		expansionPath = this.getIntent().getExtras().getString("expansionPath");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
    }
    
	@Override
	protected void onResume(){
		super.onResume();
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A partial wake lock is taken on resume, unless the last one is still held, and released
		// in onStop. It keeps the CPU running for the background extraction.
		if(wakelock == null || !wakelock.isHeld()){
			wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
			wakelock.acquire();
		}
		
		// The work below starts on the first onResume only, so coming back to the activity does
		// not restart extraction.
		if(!unzipping){
	        unzipping = true;
			// An empty path means no SD card was found. The dialog cannot be cancelled, and either
			// answer stores "sdpath" before it goes on to checkForSpaceAndUnzip.
			if(!common.getSdPath().equals("")){
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	builder.setMessage("It looks like your device has an SD card. Do you want to put the data for the app on it?")
		    	       .setCancelable(false)
		    	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	        	   SharedPreferences settings = getSharedPreferences(GuideActivity.PREFS, 0);
		    	   	        SharedPreferences.Editor editor = settings.edit();
		    	   	        editor.putString("sdpath", common.getSdPath());
		    	   	        editor.commit();
		    	        	   dialog.cancel();
		    	        	   checkForSpaceAndUnzip();
		    	           }
		    	       })
		    	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	        	   SharedPreferences settings = getSharedPreferences(GuideActivity.PREFS, 0);
		    	   	        SharedPreferences.Editor editor = settings.edit();
		    	   	        editor.putString("sdpath", "");
		    	   	        editor.commit();
		    	        	   dialog.cancel();
		    	        	   checkForSpaceAndUnzip();
		    	           }
		    	       });
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}else{
				checkForSpaceAndUnzip();
			}
		}
	}
	
	public void checkForSpaceAndUnzip(){
		// 800 * 1024 * 1024 = 838,860,800 bytes. This is computed in int, which it fits, then
		// widened to double.
		double downloadSize = 800 * 1024 * 1024;
		String path = common.getMainDirectory().getPath();
		double availableSpace = util.getExternalAvailableSpaceInBytesForPath(path);
		if(availableSpace < downloadSize){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Memory Full");
	        builder.setMessage("You do not have enough free space for the data. Please clear 800 MB on your device and try again.");
	        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	Intent resultData = new Intent();
	            	resultData.putExtra("success", false);
	            	// The caller gets RESULT_OK on failure as well, so it must read the "success"
	            	// extra to tell the outcomes apart.
	            	setResult(Activity.RESULT_OK, resultData);
	            	finish();
	            } 
	        });
	        builder.show();
		}else{
			doUnzipDelayed();
		}
	}
	
	public void doUnzipDelayed(){
    	// The Handler posts to this thread's looper, so the directory deletion runs on the UI
    	// thread after 500 ms. Only the extraction itself moves to the new thread.
    	Handler handler = new Handler();
		handler.postDelayed(new Runnable(){ 
			@Override
			public void run(){
				File htmldir = common.getHtmlDirectory(); 
				File imagesdir = common.getImagesDirectory();
				File shareddir = common.getSharedDirectory();
				
				// Removes files left by an earlier extraction before the folders are made again
				// empty.
				util.deleteRecursive(htmldir.getAbsolutePath());
		        util.deleteRecursive(imagesdir.getAbsolutePath());
		        util.deleteRecursive(shareddir.getAbsolutePath());
		        htmldir.mkdirs();
		        imagesdir.mkdirs();
		        shareddir.mkdirs();
        
		        Thread thread = new Thread(new Runnable(){
		            @Override
		            public void run() {
		            	unzipExpansion();
		            }
		        });

		        thread.start();
			}
		}, 500);
	}
	
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            
        }
    }
    
	@Override
	protected void onStop() {
		wakelock.release();
		super.onStop();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }
    
	public void unzipExpansion(){
		success = false;
		filesunzipped = 0;
		
		String destinationDirectory = common.getMainDirectory().getAbsolutePath();
		
		// Try-with-resources closes both streams on every exit path, including the exception
		// thrown after five failed attempts.
		try(FileInputStream fin = new FileInputStream(expansionPath);
				ZipInputStream zis = new ZipInputStream(fin)){
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				// Directory entries are not written. unzipFile creates each file's parent folders
				// itself.
				if(!ze.isDirectory()){
					String outfilename = ze.getName();
					// skip these files, but still count them
					if(outfilename.indexOf("_MACOSX")==-1 && outfilename.indexOf(".DS_Store")==-1
							&& isInsideDirectory(destinationDirectory, outfilename)){
						outfilename = destinationDirectory + "/" + outfilename;
						// Tries up to five times and stops at the first success. Five failures
						// end the run with an error.
						int r = 5;
						while(r > 0){
							// unzipFile also sets the field success, which is set again after the
							// loop. A retry reads on from where the failed attempt stopped, so
							// only a file of the entry's full size counts.
							boolean extracted = unzipFile(zis, outfilename) && new File(outfilename).length() == ze.getSize();
							if(extracted) r = 0;
							else if(--r == 0) throw new IOException("could not extract " + outfilename);
						}
					}
					
					// Incremented whether or not the entry was written.
					filesunzipped++;
    			
					// Updates the text on entries 1, 201, 401 and so on. It posts to the UI thread
					// because views cannot be touched from this worker thread.
					if(filesunzipped % 200 == 1){
						runOnUiThread(new Runnable(){
			                public void run() {
			                	showProgress();
			                }
			            });
					}
				}
			}
			zis.close();
			
			Log.v(GuideActivity.TAG, "unzip complete total files = " + filesunzipped);
			success = true;
			unzipping = false;
			
			runOnUiThread(new Runnable(){
			public void run() {
			       unzipComplete();
			    }
			});

		}catch(Exception e){
			Log.v("debug", e.toString());
			e.printStackTrace();
			success = false;
			runOnUiThread(new Runnable(){
				public void run() {
				       unzipComplete();
				    }
				});
		}

	}
	
	/**
	 * Canonical paths resolve "." and "..". For example, dir "/d/main" with name "../x" gives
	 * "/d/x", which fails the prefix test. Appending the separator keeps "/d/main2/a" from
	 * matching the base "/d/main".
	 */
	private boolean isInsideDirectory(String dir, String name) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String target = new File(dir, name).getCanonicalPath();
		return target.startsWith(base + File.separator);
	}
	
	/**
	 * Copies the bytes of the entry that getNextEntry last positioned until the stream reports its
	 * end, in 4096-byte chunks. Returns true only if no exception occurred.
	 */
	public boolean unzipFile(ZipInputStream zis, String outfilename) {
		success = false;
		try {
			byte[] buf = new byte[4096];
			int n;
			File outfile = new File(outfilename);
			// Needed because directory entries are skipped, so nested folders may not exist yet.
			outfile.getParentFile().mkdirs();
			try(FileOutputStream fos = new FileOutputStream(outfile)){
				outfile.createNewFile();
				while ((n = zis.read(buf)) > 0) {
					fos.write(buf, 0, n);
				}
			}
			success = true;
		} catch (Exception e) {
			Log.v("debug", e.toString());
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	public void showProgress(){
    	// The float cast avoids integer division. For example, 201 of 1000 files gives 20.1, which
    	// rounds to 20.
    	int percentage = Math.round(filesunzipped / (float) GuideActivity.totalzipfiles * 100F);
    	TextView tv = findViewById(R.id.unzip_progress);
    	tv.setText(percentage + "% Complete");
    }
	
    public void unzipComplete(){
    	// Saving GuideActivity.kVersion under "version" records which data version is now on disk.
    	// The result then reports success with "download" false.
    	if(success){
        	SharedPreferences settings = getSharedPreferences(GuideActivity.PREFS, 0);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putInt("version", GuideActivity.kVersion);
        	editor.commit();
        	
    		Intent resultData = new Intent();
        	resultData.putExtra("success", true);
        	resultData.putExtra("download", false);
        	setResult(Activity.RESULT_OK, resultData);
        	finish();
    	} else {
    		showError();
    	}
    }
    
    public void showError(){
    	// Both results of a failed run, from the space check and from here, return "success"
    	// false. This one also returns "download" false, and both finish the activity only when OK
    	// is pressed.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage("There was an error initializing the data. Please delete the app in settings, clear 1.2 GB on your device, and try downloading it again.");
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.cancel();
        		Intent resultData = new Intent();
            	resultData.putExtra("success", false);
            	resultData.putExtra("download", false);
            	setResult(Activity.RESULT_OK, resultData);
            	finish();
            }
        });
        builder.show();
    }
}
