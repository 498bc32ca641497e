/*
 * Opens one SQLite file and, when the file is first created, runs a single CREATE statement
 * supplied by the caller. On a version change it drops the named table and recreates it. Failures
 * in either step are logged and swallowed, so the open still succeeds without the table.
 */
package com.zm.push.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ZDBCreator extends SQLiteOpenHelper {
	
	private String createTableSql;
	private String tableName ;

	public ZDBCreator(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version , String createsql,String tablename) {
		super(context, name, factory, version);
		createTableSql = createsql;
		tableName = tablename;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try
		{
			Log.i("db", "SQLiteOpenHelper.onCreate "+ createTableSql);
			db.execSQL(createTableSql);
		}
		catch( Exception e)
		{
			Log.i("db", "SQLiteOpenHelper.onCreate Exception ");
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try
		{
			db.execSQL("drop table if exists "+tableName);
			onCreate(db);
		}catch( Exception e)
		{
			Log.i("db", "SQLiteOpenHelper.onUpgrade Exception ");
			e.printStackTrace();
		}
	}

}
