/*
 * Wraps ZDBCreator for one table: open builds the creator and a writable database, the CRUD
 * methods act on mTableName through that database, and close drops both references. Callers pair
 * open with close around each operation. While no database is open, every method does nothing, or
 * returns null or -1. Several tables can share one file, so insert checks sqlite_master and runs
 * the create statement itself when the table is missing.
 */
package com.zm.push.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.zm.push.ZPushLog;

public class ZDBHelper {
	private static final int DB_VERSION = 1 ;
	private Context mContext = null;
	private SQLiteDatabase mDatabase = null;
	private ZDBCreator mDbCreator = null;
	private boolean mOpened = false;
	private String mDbName = "default.db";
	private String mTableName = "";
	private String mCreateTableSql = "";
	/**
	 * Caches a positive existence check; once true it is never reset, not even by close.
	 */
	private boolean mTableIsExist = false;
	
	public ZDBHelper( Context context, String dbName,String tableName , String sql)
	{
		mContext = context;
		mOpened = false;
		mDbName = dbName;
		mTableName = tableName;
		mCreateTableSql = sql;
	}

	protected void setContext(Context context) 
	{
		if( context != null )
		{
			mContext = context;
		}
	}
	
	private boolean tableIsExist( Context context , String tablename )
	{
		// Only a missing-table answer is checked again; a query failure leaves the answer false,
		// so insert retries the create statement.
		if( !mTableIsExist )
		{
			if(TextUtils.isEmpty(tablename))
			{
				return false;
			}
			
			if( mDbCreator != null )
			{
				try
				{
					Cursor cursor = mDbCreator.getReadableDatabase().rawQuery("select count(*) as c from Sqlite_master where type ='table' and name =? ", new String[]{tablename.trim()});  
			        if(cursor.moveToNext()){
			        	int count = cursor.getInt(0);
			        	if(count > 0){
			        		mTableIsExist = true;
						}              
			        }
			        cursor.close();
				}catch(Exception e)
				{
					
				}
			}
		}
		
		return mTableIsExist;
	}
	
	public boolean open()
	{
		if( !mOpened && mContext != null )
		{
			// getWritableDatabase creates the file and runs onCreate on the first open, or
			// onUpgrade if the stored version differs from DB_VERSION.
			mDbCreator = new ZDBCreator(mContext, mDbName, null, DB_VERSION,mCreateTableSql,mTableName);
			if( mDbCreator != null )
			{
				mOpened = true;
				mDatabase = mDbCreator.getWritableDatabase();
			}else
			{
				ZPushLog.i("open db null :"+mDbName);
			}
		}
		
		return mOpened;
	}

	public void close()
	{
		if( mDbCreator != null )
		{
			try
			{
				mDbCreator.close();
			}catch( Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// Cleared even if closing threw, so a later open always builds a fresh creator.
		mDbCreator = null;
		mDatabase = null;
		mOpened = false;
	}

	public Cursor query( String appendsql , String[] selectionArgs)
	{
		Cursor cursor = null;
		if(mDatabase != null )
		{
			try
			{
				Log.i("db", "query "+appendsql+" "+(selectionArgs != null ? selectionArgs.toString() : ""));
				cursor = mDatabase.rawQuery(appendsql, selectionArgs);
			}catch( Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return cursor;
	}
	
	public void insert( ContentValues values )
	{
		if( mDatabase != null )
		{
			try
			{
				Log.i("db", "insert "+values.toString());
				// A failed create is only logged; the insert below still runs, and its own failure
				// is caught.
				if( !tableIsExist( mContext,mTableName) )
				{
					try
					{
						Log.i("db", "execSQL:"+mCreateTableSql);
						mDatabase.execSQL(mCreateTableSql);
					}catch( Exception e)
					{
						e.printStackTrace();
					}
				}
				
				mDatabase.insert(mTableName, null, values);
			}catch( Exception e)
			{
				e.printStackTrace();
				Log.i("db", "insert Exception ");
			}
		}
	}

	public void update( ContentValues values, String whereClause , String[] whereArgs)
	{
		if( mDatabase != null )
		{
			try
			{
				mDatabase.update(mTableName, values, whereClause, whereArgs);
			}catch( Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public int delete( String whereClause , String[] whereArgs)
	{
		// -1 means no open database or a failed delete; otherwise the count of removed rows, which
		// is 0 when nothing matched.
		int ret = -1;
		if( mDatabase != null )
		{
			try
			{
				ret = mDatabase.delete(mTableName, whereClause, whereArgs);
				Log.i("db", "delete "+whereClause+" "+(whereArgs != null ? whereArgs.toString() : ""));
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return ret;
	}

	public void release()
	{
		if( mOpened )
		{
			close();
			mOpened = false;
		}
	}

	/**
	 * Returns null here; table-specific subclasses override it to turn the current cursor row into
	 * a string.
	 */
	public String getContent( Cursor cursor )
	{
		return null;
	}

}
