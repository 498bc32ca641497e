/*
 * Stores ZPushCustomData items in table st_customdata of zpush.db through one shared instance.
 * Each operation opens the helper, runs one statement and closes it again, so no connection stays
 * open between calls. Update and delete match rows by the item's name. load turns each row into
 * JSON via getContent and back into an item through ZPushCustomData.creator.
 */
package com.zm.push.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ZPushCustomDataDB implements ZPushDBInteface{
	/**
	 * The column order in CREATE_TABLE (id, valid, name, key, value) is the order getContent reads
	 * by index, so the two must change together.
	 */
	private static class CustomDataDBHelper extends ZDBHelper
	{
		public static final String TABLE_NAME = "st_customdata";
		private static final String DB_NAME = "zpush.db";
		public static final String COLUMN_ID = "fid";
		public static final String COLUMN_VALID = "fvalid";
		public static final String COLUMN_NAME = "fname";
		public static final String COLUMN_VALUE = "fvalue";
		public static final String COLUMN_KEY = "fkey";
		
		private static final String CREATE_TABLE = new StringBuffer()
			.append("Create table  IF NOT EXISTS ")
			.append(TABLE_NAME)
			.append(" (")
			.append(COLUMN_ID)
			.append(" integer primary key autoincrement,")
			.append(COLUMN_VALID)
			.append(" integer not null,")
			.append(COLUMN_NAME)
			.append(" text not null,")
			.append(COLUMN_KEY)
			.append(" text not null,")
			.append(COLUMN_VALUE)
			.append(" text not null)").toString();
		
		public CustomDataDBHelper(Context context) {
			super(context, DB_NAME, TABLE_NAME, CREATE_TABLE);
		}

		@Override
		public String getContent(Cursor cursor) 
		{
			String str = "";
			// Expects all five columns, as returned by select *; any other cursor gives an empty
			// string.
			if( cursor != null && cursor.getColumnCount() == 5 )
			{
				try
				{
					JSONObject json = new JSONObject();
					if( json != null )
					{
						// Index 0 is the autoincrement id and is skipped; valid stays the stored 0
						// or 1, so setData maps it back to the flag.
						json.put(ZPushCustomData.KEYWORD_VALID, cursor.getInt(1));
						json.put(ZPushCustomData.KEYWORD_NAME, cursor.getString(2));
						json.put(ZPushCustomData.KEYWORD_KEY, cursor.getString(3));
						json.put(ZPushCustomData.KEYWORD_VALUE, cursor.getString(4));
						str = json.toString();
					}
				}catch( Exception e)
				{
					e.printStackTrace();
				}
			}
			return str;
		}
	}

	private static ZPushCustomDataDB mInstance = null;
	private CustomDataDBHelper mDBHelper = null;
	
	protected ZPushCustomDataDB(Context context){
		mDBHelper = new CustomDataDBHelper(context);
	}
	
	/**
	 * Created on the first call with that context; later calls only pass in a non-null context,
	 * which the helper uses the next time it opens.
	 */
	public static ZPushCustomDataDB getInstance( Context context )
	{
		if( mInstance == null )
		{
			mInstance = new ZPushCustomDataDB(context);
		}
		
		mInstance.setContext(context);
		
		return mInstance;
	}
	
	protected void setContext(Context context) 
	{
		if( context != null && mDBHelper != null )
		{
			mDBHelper.setContext(context);
		}
	}
	
	@Override
	public void delete(ZPushDBItem object) {
		if( mDBHelper != null && object != null )
		{
			if( mDBHelper.open())
			{
				// Removes every row that shares this name, since the schema does not make names
				// unique.
				mDBHelper.delete(CustomDataDBHelper.COLUMN_NAME+"=?", new String[]{object.getName()});
				mDBHelper.close();
			}
		}
	}

	@Override
	public void deleteAll() {
		if( mDBHelper != null )
		{
			if( mDBHelper.open())
			{
				// A null where clause deletes all rows of the table.
				mDBHelper.delete(null, null);
				mDBHelper.close();
			}
		}
	}

	@Override
	public void deleteExpired() {

	}

	@Override
	public void insert(ZPushDBItem object) {
		if( mDBHelper != null && object != null)
		{
			// The cast throws ClassCastException for any other ZPushDBItem subtype.
			ZPushCustomData customData = (ZPushCustomData)object;
			if( mDBHelper.open())
			{
				ContentValues values = new ContentValues();
				values.put(CustomDataDBHelper.COLUMN_VALID, object.isValid() ? 1 : 0);
				values.put(CustomDataDBHelper.COLUMN_NAME, customData.getName());
				values.put(CustomDataDBHelper.COLUMN_KEY, customData.getKey());
				values.put(CustomDataDBHelper.COLUMN_VALUE, customData.getValue());
				mDBHelper.insert(values);
				mDBHelper.close();
			}
		}
	}

	@Override
	public int load(ArrayList<ZPushDBItem> list) 
	{
		// Counts every row read, including invalid ones left out of the list; for example, three
		// rows with one fvalid of 0 add two items and return 3.
		int count = 0;
		if( list == null )
		{
			return count;
		}

		try
		{
			if( mDBHelper != null )
			{
				if( mDBHelper.open())
				{
					String sql = "select * from "+CustomDataDBHelper.TABLE_NAME;
					Cursor cursor = mDBHelper.query(sql, null);
					if( cursor != null )
					{
						ZPushDBItem push;
						while( cursor.moveToNext() )
						{
							// A row that getContent cannot read becomes an empty item that is
							// still valid by default, so it is added too.
							push = ZPushCustomData.creator(mDBHelper.getContent(cursor));
							if( push != null && push.isValid() )
							{
								list.add(push);
							}
							count ++;
						}
						cursor.close();
					}
				}
				mDBHelper.close();
			}
		}catch( Exception e)
		{
			e.printStackTrace();
		}

		return count;
	}

	@Override
	public void update(ZPushDBItem object) {
		if( mDBHelper != null && object != null)
		{
			if( mDBHelper.open())
			{
				ZPushCustomData customData = (ZPushCustomData)object;
				ContentValues values = new ContentValues();
				values.put(CustomDataDBHelper.COLUMN_VALID, object.isValid() ? 1 : 0);
				values.put(CustomDataDBHelper.COLUMN_NAME, customData.getName());
				values.put(CustomDataDBHelper.COLUMN_KEY, customData.getKey());
				values.put(CustomDataDBHelper.COLUMN_VALUE, customData.getValue());
				// Rewrites every row with this name; no row is added when none matches.
				mDBHelper.update(values, CustomDataDBHelper.COLUMN_NAME+"=?", new String[]{customData.getName()});
				mDBHelper.close();
			}
		}
	}

	@Override
	public void updateAll(ArrayList<ZPushDBItem> list) {
		if( list == null ) return;
		Iterator<ZPushDBItem> iter = list.iterator();
		while( iter.hasNext())
		{
			ZPushDBItem obj = iter.next();
			update(obj);
		}
	}

}
