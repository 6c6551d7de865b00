/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: only the calls the app makes.
 * initialize opens the ORM's database, dispose closes it.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
	private static final String DATABASE_NAME = "Application.db";
	private static SQLiteOpenHelper sHelper;
	private static Context sContext;

	/**
	 * Does nothing when already initialized for this application.
	 */
	public static synchronized void initialize(Context context) {
		if (sContext != context.getApplicationContext()) {
			dispose();
			sContext = context.getApplicationContext();
			sHelper = new SQLiteOpenHelper(sContext, DATABASE_NAME, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
			sHelper.getWritableDatabase();
		}
	}

	public static synchronized void dispose() {
		if (sHelper != null) {
			sHelper.close();
			sHelper = null;
			sContext = null;
		}
	}
}
