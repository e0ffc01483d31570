/*
 * Exercises DataBaseHelper as one shared instance: copying the seed database, querying it, writing
 * to it, and reopening it after close.
 */
package com.zallania.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

	// The helper is one instance for the process, so all of its cases run in this one test.
	@Test
	public void copiesTheSeedOnceAndOpensWhenAsked(){
		Context app = RuntimeEnvironment.getApplication();
		DataBaseHelper db = DataBaseHelper.getInstance(app, "guide.db");
		// A later name is ignored; the instance keeps "guide.db".
		assertSame(db, DataBaseHelper.getInstance(app, "other.db"));
		assertEquals(new File(app.getExternalFilesDir(null), "guide.db").getPath(), db.getDbFullPath());

		db.createDataBase("seed.db");
		// Row 1 of the seed's item table is named "seed".
		Cursor cursor = db.rawQuery("SELECT name FROM item WHERE id = ?", new String[]{"1"});
		assertTrue(cursor.moveToFirst());
		assertEquals("seed", cursor.getString(0));
		cursor.close();

		db.exec("INSERT INTO item VALUES (2, 'added')");
		// A second copy must not replace the existing file, or the added row would be lost.
		db.createDataBase("seed.db");
		db.closeDataBase();
		// Queries after closeDataBase reopen the database, and the count of 2 shows both rows
		// kept.
		cursor = db.query("item", null, null, null, null, null, null);
		assertEquals(2, cursor.getCount());
		cursor.close();
		db.closeDataBase();
	}
}
