/*
 * Reads and writes MSG rows, converting each to a Msg and back, with paging and counts for the
 * messages sharing a WITHUSER value. The constructor opens a writable and a readable handle once.
 * Every method reuses those handles and none closes them. save, find and delete lock on the
 * service itself, while update, clear, getScrollData and getCount lock on their string argument.
 * clear also deletes the recording files named by that user's record messages.
 */
package com.landario.miyou.im.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息库服务-SQLITE
 */
public class MsgService {
	
	private SQLiteDatabase sqLiteDatabaseWriter;
	private SQLiteDatabase sqLiteDatabaseReader;
	
	public MsgService(Context context) {
		DatabaseOpenHelper databaseOpenHelper = new DatabaseOpenHelper(context);
		// Opening the writable handle first lets the helper create the tables through onCreate on
		// first use.
		sqLiteDatabaseWriter = databaseOpenHelper.getWritableDatabase();
		sqLiteDatabaseReader = databaseOpenHelper.getReadableDatabase();
	}

	/**
	 * insert a Msg
	 * @param msg
	 */
	public void save(Msg msg) {
		// Locks on the service, the same monitor find and delete use.
		synchronized (this) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("ID", msg.getId());
			contentValues.put("ADDTIME", msg.getAddTime());
			contentValues.put("ISME", msg.getIsMe());
			contentValues.put("MSGCONTENT", msg.getMsgContent());
			contentValues.put("STATE", msg.getState());
			contentValues.put("TYPE", msg.getType());
			contentValues.put("USERNAME", msg.getUserName());
			contentValues.put("WITHUSER", msg.getWithUser());
			contentValues.put("FILEINFO", msg.getFileInfo());
			// ID is the primary key, so inserting an existing ID fails; SQLiteDatabase.insert then
			// returns -1, and that result is not checked here.
			sqLiteDatabaseWriter.insert("MSG", "", contentValues);
			Log.i(getClass().getName(), "save sqlite Msg");
		}
	}
	
	/**
	 * update a Msg
	 * @param msgId
	 * @param msg
	 */
	public void update(String msgId,Msg msg) {
		// This monitor is the msgId String object, so it excludes only callers holding that same
		// instance, not save, find or delete.
		synchronized (msgId) {
			ContentValues contentValues = new ContentValues();
			// ID is left out so the key stays fixed. Every other column is overwritten, and null
			// fields on msg write NULL.
			contentValues.put("ADDTIME", msg.getAddTime());
			contentValues.put("ISME", msg.getIsMe());
			contentValues.put("MSGCONTENT", msg.getMsgContent());
			contentValues.put("STATE", msg.getState());
			contentValues.put("TYPE", msg.getType());
			contentValues.put("USERNAME", msg.getUserName());
			contentValues.put("WITHUSER", msg.getWithUser());
			contentValues.put("FILEINFO", msg.getFileInfo());
			sqLiteDatabaseWriter.update("MSG", contentValues, "ID = ?", new String[]{msgId});
			Log.i(getClass().getName(), "update sqlite Msg");
		}
	}
	
	/**
	 * query a Msg by id,if exists return the Msg,else return null
	 * @param msgId
	 * @return Msg || null
	 */
	public Msg find(String msgId) {
		Msg msg = null;
		// A null id skips the query and returns null.
		if(msgId != null){
			synchronized (this) {
				Cursor cursor = sqLiteDatabaseReader.query("MSG", new String[] {
					"ID", "ADDTIME", 
					"ISME", "MSGCONTENT", 
					"STATE", "TYPE", 
					"USERNAME", "WITHUSER", 
					"FILEINFO"},
					"ID = ?", new String[]{msgId}, null, null, null);
				// ID is unique, so at most one row can match.
				if (cursor.moveToNext()) {
					msg = new Msg();
					// The cursor indices follow the order of the projection array above.
					msg.setId(cursor.getString(0));
					msg.setAddTime(cursor.getString(1));
					msg.setIsMe(cursor.getString(2));
					msg.setMsgContent(cursor.getString(3));
					msg.setState(cursor.getString(4));
					msg.setType(cursor.getString(5));
					msg.setUserName(cursor.getString(6));
					msg.setWithUser(cursor.getString(7));
					msg.setFileInfo(cursor.getString(8));
				}
				cursor.close();
			}
		}
		return msg;
	}
	
	/**
	 * delete Msgs by msgIds
	 * @param msgIds
	 */
	public int delete(String[] msgIds) {
		// -1 marks an empty array with no query run, unlike 0 for a query that matched nothing.
		int rs = -1;
		if (msgIds.length > 0) {
			synchronized (this) {
				StringBuffer whereStr = new StringBuffer();
				whereStr.append("ID IN (");
				// One placeholder per id, then the trailing comma is dropped: three ids give "ID
				// IN (?,?,?)".
				for (int i = 0; i < msgIds.length; i++) {
					whereStr.append("?,");
				}
				whereStr.deleteCharAt(whereStr.length() - 1);
				whereStr.append(")");
				rs = sqLiteDatabaseWriter.delete("MSG", whereStr.toString(), msgIds);
			}
		}
		return rs;
	}
	
	/**
	 * delete all Msgs by withUser
	 * @param withUser
	 */
	public int clear(String withUser) {
		// The lock is the withUser String object, so only callers passing that same instance are
		// excluded.
		synchronized (withUser) {
			//清空本地存储的录音文件
			Cursor cursor = sqLiteDatabaseReader.query("MSG", new String[] {
					"MSGCONTENT"},"WITHUSER = ? AND TYPE = 'isRecord'", new String[]{withUser}, null, null, null);
			// For each record message, MSGCONTENT names a file under /sdcard/miyou/record/, which
			// is removed before its row is deleted.
			while (cursor.moveToNext()) {
				String recordFile = cursor.getString(0);
				File f = new File("/sdcard/miyou/record/"+recordFile);
				if(f.exists()){
					f.delete();
				}
			}
			cursor.close();
			// Returns how many rows were removed for this user.
			int rs = sqLiteDatabaseWriter.delete("MSG", "WITHUSER = ?", new String[]{withUser});
			return rs;
		}
	}

	/**
	 * query all Msgs by withUser,and paging query
	 * @param withUser
	 * @param firstResult
	 * @param maxResult
	 * @return List<Msg> 
	 */
	public List<Msg> getScrollData(String withUser, int firstResult, int maxResult) {
		List<Msg> list = new ArrayList<Msg>();
		synchronized (withUser) {
			// The limit string becomes SQLite's "offset,count": 20 and 10 return the 21st to 30th
			// rows. Ordering is by ID as text, so "10" sorts before "9".
			Cursor cursor = sqLiteDatabaseReader.query("MSG", new String[] {
				"ID", "ADDTIME",
				"ISME", "MSGCONTENT", 
				"STATE", "TYPE",
				"USERNAME", "WITHUSER", 
				"FILEINFO"},"WITHUSER = ?", new String[]{withUser}, null, null, "ID", firstResult+","+maxResult);
			while (cursor.moveToNext()) {
				Msg msg = new Msg();
				msg.setId(cursor.getString(0));
				msg.setAddTime(cursor.getString(1));
				msg.setIsMe(cursor.getString(2));
				msg.setMsgContent(cursor.getString(3));
				msg.setState(cursor.getString(4));
				msg.setType(cursor.getString(5));
				msg.setUserName(cursor.getString(6));
				msg.setWithUser(cursor.getString(7));
				msg.setFileInfo(cursor.getString(8));
				list.add(msg);
			}
			cursor.close();
		}
		return list;
	}
	
	/**
	 * get the number of Msgs by withUser
	 * @param withUser
	 * @return Integer
	 */
	public int getCount(String withUser) {
		synchronized (withUser) {
			int count = 0;
			// COUNT(*) always yields one row, so count is the number of matching messages, 0 if
			// none.
			Cursor cursor = sqLiteDatabaseReader.query("MSG", new String[]{"COUNT(*)"}, "WITHUSER = ?", new String[] { withUser }, null, null, null);
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			cursor.close();
			return count;
		}
	}
}
