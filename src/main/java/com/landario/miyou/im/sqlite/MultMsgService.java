/*
 * Reads and writes MULTMSG rows, converting each to a MultMsg and back, with paging and counts for
 * the messages sharing a GROUPID value. Only the open helper is kept. Each call that touches the
 * database takes a handle from it, runs its statement, and closes the handle before returning, all
 * under a lock on the service.
 */
package com.landario.miyou.im.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 多用户会话消息库服务-SQLITE
 */
public class MultMsgService {
	
	/**
	 * SQLiteOpenHelper hands back its cached handle while it is open, so the close in one method
	 * makes the next call reopen the database.
	 */
	private DatabaseOpenHelper databaseOpenHelper;
	
	public MultMsgService(Context context) {
		databaseOpenHelper = new DatabaseOpenHelper(context);
	}

	/**
	 * insert a MultMsg
	 * @param msg
	 */
	public void save(MultMsg msg) {
		// Every method locks on this service, as each closes the database the others share.
		synchronized (this) {
			// A writable handle is needed for the insert and also creates the tables on first use.
			SQLiteDatabase sqLiteDatabase = databaseOpenHelper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("ID", msg.getId());
			contentValues.put("ADDTIME", msg.getAddTime());
			contentValues.put("ISME", msg.getIsMe());
			contentValues.put("MSGCONTENT", msg.getMsgContent());
			contentValues.put("STATE", msg.getState());
			contentValues.put("TYPE", msg.getType());
			contentValues.put("USERNAME", msg.getUserName());
			contentValues.put("GROUPID", msg.getGroupId());
			contentValues.put("FILEINFO", msg.getFileInfo());
			// A duplicate ID breaks the primary key; insert then returns -1, and that result is
			// not checked here.
			sqLiteDatabase.insert("MULTMSG", "", contentValues);
			sqLiteDatabase.close();
			Log.i(getClass().getName(), "insert sqlite MultMsg");
		}
	}
	
	/**
	 * update a MultMsg
	 * @param msgId
	 * @param msg
	 */
	public void update(String msgId, MultMsg msg) {
		synchronized (this) {
			SQLiteDatabase sqLiteDatabase = databaseOpenHelper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			// ID is not put, so the row keeps its key. Every other column is overwritten, and null
			// fields on msg write NULL.
			contentValues.put("ADDTIME", msg.getAddTime());
			contentValues.put("ISME", msg.getIsMe());
			contentValues.put("MSGCONTENT", msg.getMsgContent());
			contentValues.put("STATE", msg.getState());
			contentValues.put("TYPE", msg.getType());
			contentValues.put("USERNAME", msg.getUserName());
			contentValues.put("GROUPID", msg.getGroupId());
			contentValues.put("FILEINFO", msg.getFileInfo());
			sqLiteDatabase.update("MULTMSG", contentValues, "ID = ?", new String[]{msgId});
			sqLiteDatabase.close();
			Log.i(getClass().getName(), "update sqlite MultMsg");
		}
	}
	
	/**
	 * query a MultMsg by msgId,if exists return the MultMsg,else return null
	 * @param msgId
	 * @return MultMsg || null
	 */
	public MultMsg find(String msgId) {
		synchronized (this) {
			MultMsg multMsg = null;
			// The read-only path takes a readable handle, which is closed after the cursor.
			SQLiteDatabase sqLiteDatabase = databaseOpenHelper.getReadableDatabase();
			// The id is trimmed before matching, so " 42 " finds row "42"; a null msgId throws
			// NullPointerException at trim.
			Cursor cursor = sqLiteDatabase.query("MULTMSG", new String[] {
				"ID", "ADDTIME", 
				"ISME", "MSGCONTENT", 
				"STATE", "TYPE", 
				"USERNAME", "GROUPID", 
				"FILEINFO"}, "ID = ?", new String[]{msgId.trim()}, null, null, null);
			if (cursor.moveToNext()) {
				multMsg = new MultMsg();
				multMsg.setId(cursor.getString(0));
				multMsg.setAddTime(cursor.getString(1));
				multMsg.setIsMe(cursor.getString(2));
				multMsg.setMsgContent(cursor.getString(3));
				multMsg.setState(cursor.getString(4));
				multMsg.setType(cursor.getString(5));
				multMsg.setUserName(cursor.getString(6));
				multMsg.setGroupId(cursor.getString(7));
				multMsg.setFileInfo(cursor.getString(8));
			}
			cursor.close();
			sqLiteDatabase.close();
			return multMsg;
		}
	}
	
	/**
	 * delete MultMsgs by msgIds
	 * @param msgIds
	 */
	public int delete(String[] msgIds) {
		// -1 marks an empty array: no handle is opened and nothing is deleted.
		int rs = -1;
		if (msgIds.length > 0) {
			synchronized (this) {
				StringBuffer whereStr = new StringBuffer();
				whereStr.append("ID IN (");
				// One placeholder per id with the last comma removed: two ids give "ID IN (?,?)".
				for (int i = 0; i < msgIds.length; i++) {
					whereStr.append("?,");
				}
				whereStr.deleteCharAt(whereStr.length() - 1);
				whereStr.append(")");
				SQLiteDatabase sqLiteDatabase = databaseOpenHelper.getWritableDatabase();
				rs = sqLiteDatabase.delete("MULTMSG", whereStr.toString(), msgIds);
				sqLiteDatabase.close();
			}
		}
		return rs;
	}
	
	/**
	 * delete all MultMsgs by groupId
	 * @param groupId
	 */
	public int clear(String groupId) {
		synchronized (this) {
			SQLiteDatabase sqLiteDatabase = databaseOpenHelper.getWritableDatabase();
			// Only rows are removed here; no files are deleted, unlike the clear in MsgService.
			int rs = sqLiteDatabase.delete("MULTMSG", "GROUPID = ?", new String[]{groupId});
			sqLiteDatabase.close();
			return rs;
		}
	}

	/**
	 * query all MultMsgs by groupId,and paging query
	 * @param groupId
	 * @param firstResult
	 * @param maxResult
	 * @return List<MultMsg> 
	 */
	public List<MultMsg> getScrollData(String groupId, int firstResult, int maxResult) {
		synchronized (this) {
			List<MultMsg> list = new ArrayList<MultMsg>();
			SQLiteDatabase sqLiteDatabase = databaseOpenHelper.getReadableDatabase();
			// The limit string is SQLite's "offset,count": 0 and 15 give the first 15 rows,
			// ordered by ID compared as text.
			Cursor cursor = sqLiteDatabase.query("MULTMSG", new String[] {
					"ID", "ADDTIME", 
					"ISME", "MSGCONTENT", 
					"STATE", "TYPE", 
					"USERNAME", "GROUPID", 
					"FILEINFO"}, "GROUPID = ?", new String[]{groupId}, null, null, "ID", firstResult+","+maxResult);
			while (cursor.moveToNext()) {
				MultMsg multMsg = new MultMsg();
				multMsg.setId(cursor.getString(0));
				multMsg.setAddTime(cursor.getString(1));
				multMsg.setIsMe(cursor.getString(2));
				multMsg.setMsgContent(cursor.getString(3));
				multMsg.setState(cursor.getString(4));
				multMsg.setType(cursor.getString(5));
				multMsg.setUserName(cursor.getString(6));
				multMsg.setGroupId(cursor.getString(7));
				multMsg.setFileInfo(cursor.getString(8));
				list.add(multMsg);
			}
			cursor.close();
			sqLiteDatabase.close();
			return list;
		}
	}
	
	/**
	 * get the number of MultMsgs by groupId
	 * @param groupId
	 * @return Integer
	 */
	public int getCount(String groupId) {
		synchronized (this) {
			int count = 0;
			SQLiteDatabase sqLiteDatabase = databaseOpenHelper.getReadableDatabase();
			// COUNT(*) returns exactly one row, so count is 0 when the group has no messages.
			Cursor cursor = sqLiteDatabase.query("MULTMSG", new String[]{"COUNT(*)"}, "GROUPID = ?", new String[] { groupId }, null, null, null);
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			cursor.close();
			// The cursor is closed before its database handle, since reading it needs the open
			// connection.
			sqLiteDatabase.close();
			return count;
		}
	}
}
