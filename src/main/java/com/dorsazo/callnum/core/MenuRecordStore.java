/*
 * Keeps one menu record in a local SQLite table and reads it back on a background task. save
 * empties the table, then inserts the record, so the table holds the last saved record; load posts
 * a query to App.getDbTask() and hands the listener the first row, or null when the table is
 * empty. The inner RecordDatabase opens the database lazily and reuses one handle for inserts,
 * deletes and queries.
 */
package com.dorsazo.callnum.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ashy.earl.common.app.App;
import ashy.earl.common.task.CancelableTask;

import app.util.Logger;

import com.dorsazo.callnum.pelvatix.menu.MenuRecord;
import com.dorsazo.callnum.pelvatix.menu.MenuStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MenuRecordStore {

	private final RecordDatabase recordDatabase;
	public MenuRecordStore(String dbName) {
		recordDatabase = new RecordDatabase(dbName);
	}

	static RecordDatabase getStorage(MenuRecordStore store) {
		return store.recordDatabase;
	}

	/**
	 * Runs on the caller's thread, unlike load; always returns 0.
	 */
	public int save(MenuRecord record) {
		recordDatabase.clear();
		recordDatabase.insert(this,record);
		return 0;
	}

	public void load(final MenuStorage.RecordsListener listener) {
		// The listener is called from the posted task, not before load returns.
		App.getDbTask().postTask(
				new CancelableTask() {
					@Override
					public void run() {
						final MenuRecord records = getStorage(MenuRecordStore.this).query2();
						listener.onRecodes(records);
					}
				});
	}


	static class RecordDatabase {

		private SQLiteDatabase database;
		private String dbName;
		/**
		 * Prefixed with dbName in the constructor, so dbName "menu" gives the table "menu_table".
		 */
		private String tableName = "_table";
		private HashMap cache = new HashMap();

		public RecordDatabase(String dbName) {
			this.dbName = dbName;
			this.tableName = this.dbName + tableName;
		}

		/**
		 * Synchronized so concurrent first callers share one helper and one writable handle; later
		 * calls return the cached handle.
		 */
		private synchronized SQLiteDatabase openDatabase() {
			if (database != null) {
				return database;
			}
			SQLiteOpenHelper helper = new SQLiteOpenHelper(App.requireContext(), dbName, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// The column order _id, pos, category is what query2 relies on when it reads
					// columns 1 and 2 by index.
					String sql = String.format(Locale.CHINA, "create table %s(_id integer primary key autoincrement, pos text, category text)", tableName);
					db.execSQL(sql);
					Logger.debug("HostStorage", sql);
				}

				@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
			database = helper.getWritableDatabase();
			return database;
		}

		public void insert(MenuRecordStore payPosTableStore , MenuRecord injectRecord) {
			SQLiteDatabase db = openDatabase();
			ContentValues contentValues = new ContentValues();
			// The record's id goes to pos and its record text to category.
			contentValues.put("pos", injectRecord.id);
			contentValues.put("category", injectRecord.record);
			db.insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
		}

		public int clear() {
			SQLiteDatabase db = openDatabase();
			return db.delete(tableName, null, null);
		}

		public MenuRecord query2() {
			SQLiteDatabase db = openDatabase();
			// A null column list selects every column in table order.
			Cursor cursor = db.query(tableName, null, null, null, null, null, null);
			List<MenuRecord> result = new ArrayList<>();
			while (cursor.moveToNext()) {
				final String record = cursor.getString(1);
				final String recordCategory = cursor.getString(2);
				// Passes pos then category, the same order in which insert writes id and record.
				MenuRecord key = new MenuRecord(record, recordCategory);
				result.add(key);
			}
			cursor.close();
			// Only the first row is returned; an empty table gives null.
			if (result.size()<=0) return null;
			return  result.get(0);
		}
	}




}
