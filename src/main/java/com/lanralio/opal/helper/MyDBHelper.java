/*
 * Creates the local database that holds one table of timed readings and adds rows to it. saveData
 * is the only writer shown, and EstimationActivity calls it once per stored reading.
 */
package com.lanralio.opal.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class MyDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ALCOREALDB";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Both columns are TEXT, so time and value are kept exactly as the caller formatted them;
	 * AUTOINCREMENT gives each new row a larger _ID.
	 */
	private final static String CREATE_MEMO_ITEM_TABLE = "CREATE TABLE "
			+ DBConstants.MEMO_TABLE_NAME + " (" + BaseColumns._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + DBConstants.MEMO_TIME
			+ " TEXT, " + DBConstants.MEMO_VALUE + " TEXT" + ")";

	public MyDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Called by SQLiteOpenHelper only when the database file is first created.
		db.execSQL(CREATE_MEMO_ITEM_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops the table, losing every stored row, then recreates it empty.
		db.execSQL("DROP TABLE IF EXISTS " + DBConstants.MEMO_TABLE_NAME);
		onCreate(db);
	}
	
	/**
	 * Opens its own helper on each call and closes the database and the helper after the single
	 * insert, so no connection outlives the call.
	 */
	public static void saveData(String time, String value,Context context){
		MyDBHelper dataBase = new MyDBHelper(context);
		SQLiteDatabase db = dataBase.getWritableDatabase();
		ContentValues values = new ContentValues();
        values.put(DBConstants.MEMO_TIME,time);
        values.put(DBConstants.MEMO_VALUE,value);

        db.insert(DBConstants.MEMO_TABLE_NAME, null, values);
        db.close();
        dataBase.close();
	}

}
