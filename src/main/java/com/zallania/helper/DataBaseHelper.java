package com.zallania.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Process-wide helper for a SQLite file kept in the app's external files directory and seeded from
 * an asset.
 */
public class DataBaseHelper extends SQLiteOpenHelper{

    private static DataBaseHelper mInstance = null;
    public String dbfullpath = "";
    public String dbsource = "";

    private SQLiteDatabase myDataBase;

    private final Context myContext;

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    private DataBaseHelper(Context context, String dbname) {

    	// The version is fixed at 1 and onCreate/onUpgrade do nothing. The file is opened by path,
    	// not through getWritableDatabase.
    	super(context, dbname, null, 1);
        myContext = context;
        File dbfile = new File(context.getExternalFilesDir(null), dbname);
        dbfullpath = dbfile.getPath();
    }	

    /**
     * Only the first call's context and name are used. Later arguments are ignored.
     */
    public static DataBaseHelper getInstance(Context ctx, String dbname) {
      // Make sure the getInstance() method returns ONLY ONE instance of this class
      if (mInstance == null) {
        mInstance = new DataBaseHelper(ctx, dbname);
      }
      return mInstance;
    }
    
    public String getDbFullPath(){
    	return dbfullpath;
    }

    /**
     * Copies the database from the given asset if it doesn't exist yet.
     * */
    public void createDataBase(String dbname){
    	// Existence means SQLite can open the file read-only. Any file it cannot open is
    	// overwritten by the asset copy.
    	boolean dbExist = checkDataBase();
    	if(!dbExist){
    		// This is the asset name, which may differ from the file name given to the
    		// constructor.
    		dbsource = dbname;
	        this.copyDataBase();
    	}
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){
    	SQLiteDatabase checkDB = null;
    	try{
    		checkDB = SQLiteDatabase.openDatabase(dbfullpath, null, SQLiteDatabase.OPEN_READONLY);
    	}catch(SQLiteException e){
    		//database does't exist yet.
    	}
    	if(checkDB == null){
    		return false;
    	} else {
    		checkDB.close();
    		return true;
    	}
    }

    /**
     * Copies the database from the assets folder to dbfullpath.
     * This is done by transfering bytestream.
     * */
    private void copyDataBase(){
    	//Open your local db as the input stream, and the target file as the output stream
    	try(InputStream myInput = myContext.getAssets().open(dbsource);
			OutputStream myOutput = new FileOutputStream(dbfullpath)){
    		// transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
    	}catch(IOException e){
    		// A partial copy is removed, and createDataBase fails.
    		Log.e("debug", "error creating db");
    		new File(dbfullpath).delete();
    		throw new SQLException("error creating db", e);
    	}
    }

    public void openDataBase(){
    	//Open the database
        try {
        	// An already open handle is reused rather than reopened.
        	if(myDataBase != null && myDataBase.isOpen()){
        		return;
        	}else{
        		myDataBase = SQLiteDatabase.openDatabase(dbfullpath, null, SQLiteDatabase.OPEN_READWRITE);
        	}
        }catch(SQLException e){
        	// The failure is passed on, so no query runs on a handle that did not open.
        	Log.e("debug","error opening db");
        	throw e;
        }
    }

    public void closeDataBase() {
        if(myDataBase != null && myDataBase.isOpen())
            myDataBase.close();
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// we don't need to do anything here.
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// we don't need to do anything here.
	}

	  public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, 
	              String having, String orderBy) {
		// Opens lazily, so callers need not call openDataBase first.
		openDataBase();	
		return myDataBase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy); 
	  }
	
	  public Cursor rawQuery(String sql, String[] selectionArgs){
		openDataBase();
		return myDataBase.rawQuery(sql, selectionArgs); 
	  }
	
	public void exec(String sql){
		// Unlike query and rawQuery, this does not open the database. openDataBase must have
		// succeeded first.
		myDataBase.execSQL(sql);
	}

}
