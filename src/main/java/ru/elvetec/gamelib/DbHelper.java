/*
 * Opens or creates the named SQLite database at schema version 1 and only logs the database path
 * when it is first created.
 */
package ru.elvetec.gamelib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

	class DbHelper extends SQLiteOpenHelper{
		private final String tag="DBManager";
		DbHelper(Context context, String dbName){
			// Passes a null cursor factory and version 1; because onUpgrade is empty, raising this
			// number would change no schema.
			super(context, dbName, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.v(tag, "On create Called:"+db.getPath());    			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
	}
