/*
 * Creates the SQLite database named miyou with two tables of the same shape, MSG keyed by WITHUSER
 * and MULTMSG keyed by GROUPID, all columns text. Creation and any version change run the same
 * drop-then-create steps, so an upgrade discards every stored message.
 */
package com.landario.miyou.im.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * sqlite 开放
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper{
	
	private static final SQLiteDatabase.CursorFactory factory = null;
	private static final String name = "miyou";
	/**
	 * Raising this number makes the framework call onUpgrade on existing installs, which empties
	 * both tables.
	 */
	private static final int version = 1;
	
	public DatabaseOpenHelper(Context context){
		// The application context is passed so the helper does not keep a reference to a
		// shorter-lived context.
		super(context.getApplicationContext(), name, factory, version);
	}

	public void onCreate(SQLiteDatabase db) {
		// The drops let this same sequence rebuild the tables from scratch whatever already
		// exists.
		db.execSQL("DROP TABLE IF EXISTS MSG;");
		db.execSQL("DROP TABLE IF EXISTS MULTMSG;");
		db.execSQL("CREATE TABLE IF NOT EXISTS MSG (ID VARCHAR(255) PRIMARY KEY,WITHUSER VARCHAR(255),USERNAME VARCHAR(255),ISME VARCHAR(10),TYPE VARCHAR(10),FILEINFO VARCHAR(255),MSGCONTENT TEXT,ADDTIME VARCHAR(255),STATE VARCHAR(10));");
		db.execSQL("CREATE TABLE IF NOT EXISTS MULTMSG (ID VARCHAR(255) PRIMARY KEY,GROUPID VARCHAR(255),USERNAME VARCHAR(255),ISME VARCHAR(10),TYPE VARCHAR(10),FILEINFO VARCHAR(255),MSGCONTENT TEXT,ADDTIME VARCHAR(255),STATE VARCHAR(10));");
		Log.e(getClass().getName(), "onCreate sqlite tables");
	}

	/**
	 * The old and new version numbers are not consulted; every upgrade rebuilds both tables empty.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS MSG;");
		db.execSQL("DROP TABLE IF EXISTS MULTMSG;");
		db.execSQL("CREATE TABLE IF NOT EXISTS MSG (ID VARCHAR(255) PRIMARY KEY,WITHUSER VARCHAR(255),USERNAME VARCHAR(255),ISME VARCHAR(10),TYPE VARCHAR(10),FILEINFO VARCHAR(255),MSGCONTENT TEXT,ADDTIME VARCHAR(255),STATE VARCHAR(10));");
		db.execSQL("CREATE TABLE IF NOT EXISTS MULTMSG (ID VARCHAR(255) PRIMARY KEY,GROUPID VARCHAR(255),USERNAME VARCHAR(255),ISME VARCHAR(10),TYPE VARCHAR(10),FILEINFO VARCHAR(255),MSGCONTENT TEXT,ADDTIME VARCHAR(255),STATE VARCHAR(10));");
		Log.e(getClass().getName(), "onUpgrade sqlite tables");
	}
}
