/*
 * Stores task records in the st_integralwall table of zpush.db, one column per ZPushIntegralWall
 * field. Writes (insert, update) flatten an item into ContentValues. load reads rows, turns each
 * into JSON through the helper's getContent, and rebuilds items through ZPushIntegralWall.creator,
 * keeping only valid items inside their date window. Every method opens the helper, does one
 * operation and closes it again, and a single instance is shared through getInstance.
 */
package com.zm.push.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zm.push.ZPushUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class ZPushIntegralWallDB implements ZPushDBInteface {
  private static ZPushIntegralWallDB mInstance = null;
  private IntegralWallDBHelper mDBHelper = null;

  /**
   * Defines the table inside zpush.db, the same file that ZPushMessageDB's helper names, and turns
   * a row back into JSON for ZPushIntegralWall.creator.
   */
  private static class IntegralWallDBHelper extends ZDBHelper{
    private static final String DB_NAME = "zpush.db";
    public static final String TABLE_NAME = "st_integralwall";

    public static final String COLUMN_ID = "fid";
    public static final String COLUMN_NAME = "fname";
    public static final String COLUMN_VALID = "fvalid";
    public static final String COLUMN_CONTENT = "fcontent";
    public static final String COLUMN_BEGINDATE = "fbegindate";
    public static final String COLUMN_ENDDATE = "fenddate";
    public static final String COLUMN_TASKSUCC = "ftasksucc";
    public static final String COLUMN_AWARDSENT = "fawardsent";


    /**
     * Column order fixes the cursor indexes that getContent reads: fid is 0, fname is 1 and so on
     * up to fawardsent at 7, giving the eight columns that getContent checks for.
     */
    private static final String CREATE_TABLE = new StringBuffer()
        .append("Create table  IF NOT EXISTS ").append(TABLE_NAME).append(" (")
        .append(COLUMN_ID).append(" integer primary key autoincrement,")
        .append(COLUMN_NAME).append(" text not null,")
        .append(COLUMN_VALID).append(" integer not null,")
        .append(COLUMN_CONTENT).append(" text not null,")
        .append(COLUMN_BEGINDATE).append(" date not null,")
        .append(COLUMN_ENDDATE).append(" date not null,")
        .append(COLUMN_TASKSUCC).append(" integer not null,")
        .append(COLUMN_AWARDSENT).append(" integer not null)")
        .toString();

    public IntegralWallDBHelper(Context context) {
      super(context, DB_NAME,TABLE_NAME,CREATE_TABLE);
    }

    @Override
    public String getContent(Cursor cur){
      String strContent = "";

      if (cur != null){
        try {
          JSONObject jobj = new JSONObject();
          // Any other column count returns "". load then builds a default item that isTimeup()
          // always rejects. Keys must match what ZPushIntegralWall.creator reads. Creator reads
          // content, begindate, enddate, tasksucc and awardsent directly, and passes the whole
          // object to setData.
          if (jobj != null && cur.getColumnCount() == 8){
            jobj.put("name",cur.getString(1));
            jobj.put("valid",cur.getInt(2));
            jobj.put("content",cur.getString(3));
            jobj.put("begindate",cur.getString(4));
            jobj.put("enddate",cur.getString(5));
            jobj.put("tasksucc",cur.getInt(6));
            jobj.put("awardsent",cur.getInt(7));
            strContent = jobj.toString();
          }
        }catch (Exception e){
          e.printStackTrace();
        }
      }
      return strContent;
    }
  }

  protected ZPushIntegralWallDB(Context context){
    mDBHelper = new IntegralWallDBHelper(context);
  }

  /**
   * The instance is created on the first call. Every call, the first included, passes its context
   * to the helper, where setContext drops null, so the helper uses the most recent non-null
   * context.
   */
  public static ZPushIntegralWallDB getInstance(Context context){
      if (null == mInstance) {
        mInstance = new ZPushIntegralWallDB(context);
      }
    mInstance.setContext(context);
    return mInstance;
  }

  @Override
  public void deleteExpired(){
    // Deletes rows whose end date sorts before today. A row ending exactly today stays stored even
    // though isTimeup already rejects it, so load skips it. Nothing is deleted when getCurDate
    // returns an empty string.
    String strCurDate = ZPushUtils.getCurDate();

    if (mDBHelper != null && !TextUtils.isEmpty(strCurDate)){
      if (mDBHelper.open()){
        mDBHelper.delete(IntegralWallDBHelper.COLUMN_ENDDATE+"<?",new String[]{strCurDate});
        mDBHelper.close();
      }
    }
  }

  @Override
  public void delete(ZPushDBItem pushDbItem) {
    if (pushDbItem != null && mDBHelper != null){
      if (mDBHelper.open()) {
        // Matches by name only, so every row sharing the item's name is removed.
        mDBHelper.delete(IntegralWallDBHelper.COLUMN_NAME + "=?",
            new String[]{pushDbItem.getName()});
        mDBHelper.close();
      }
    }
  }

  @Override
  public void deleteAll() {
    if (mDBHelper != null){
      if (mDBHelper.open()) {
        // With no selection the delete has no row filter, so the whole table is cleared.
        mDBHelper.delete(null,null);
        mDBHelper.close();
      }
    }
  }

  @Override
  public int load(ArrayList<ZPushDBItem> arrLists) {
    int nCount = 0;

    if (arrLists != null && mDBHelper != null){
      if (mDBHelper.open()) {
        Cursor curDb = mDBHelper.query("select * from " + IntegralWallDBHelper.TABLE_NAME,null);
        if (curDb != null) {

          while (curDb.moveToNext()) {
            String strDbItem = mDBHelper.getContent(curDb);
            ZPushDBItem pushDbItem;
            pushDbItem = ZPushIntegralWall.creator(strDbItem);
            if (pushDbItem != null && pushDbItem.isValid() && pushDbItem.isTimeup()){
              arrLists.add(pushDbItem);
              nCount++;
            }
          }
          curDb.close();
        }

        mDBHelper.close();
      }
    }

    return nCount;
  }

  @Override
  public void insert(ZPushDBItem pushDbItem) {
    if (pushDbItem != null && mDBHelper != null){
      if (mDBHelper.open()) {
        ZPushIntegralWall pushIntegralWall = (ZPushIntegralWall)pushDbItem;
        ContentValues values = new ContentValues();

        values.put(IntegralWallDBHelper.COLUMN_NAME,pushDbItem.getName());
        values.put(IntegralWallDBHelper.COLUMN_VALID,pushIntegralWall.isValid()?1:0);
        values.put(IntegralWallDBHelper.COLUMN_CONTENT,pushIntegralWall.getContent());
        values.put(IntegralWallDBHelper.COLUMN_BEGINDATE,pushIntegralWall.getBeginDate());
        values.put(IntegralWallDBHelper.COLUMN_ENDDATE,pushIntegralWall.getEndDate());
        values.put(IntegralWallDBHelper.COLUMN_TASKSUCC,pushIntegralWall.getTaskSucc()?1:0);
        values.put(IntegralWallDBHelper.COLUMN_AWARDSENT,pushIntegralWall.getAwardSent()?1:0);

        mDBHelper.insert(values);

        mDBHelper.close();
      }
    }

  }

  protected void setContext(Context context) {
    if (context != null && mDBHelper != null){
      mDBHelper.setContext(context);
    }
  }

  @Override
  public void update(ZPushDBItem pushDbItem) {
    if (pushDbItem != null && mDBHelper != null){
      if (mDBHelper.open()) {
        ContentValues values = new ContentValues();
        ZPushIntegralWall pushIntegralWall = (ZPushIntegralWall)pushDbItem;

        values.put(IntegralWallDBHelper.COLUMN_NAME,pushDbItem.getName());
        values.put(IntegralWallDBHelper.COLUMN_VALID,pushIntegralWall.isValid()?1:0);
        values.put(IntegralWallDBHelper.COLUMN_CONTENT,pushIntegralWall.getContent());
        values.put(IntegralWallDBHelper.COLUMN_BEGINDATE,pushIntegralWall.getBeginDate());
        values.put(IntegralWallDBHelper.COLUMN_ENDDATE,pushIntegralWall.getEndDate());
        values.put(IntegralWallDBHelper.COLUMN_TASKSUCC,pushIntegralWall.getTaskSucc()?1:0);
        values.put(IntegralWallDBHelper.COLUMN_AWARDSENT,pushIntegralWall.getAwardSent()?1:0);

        mDBHelper.update(values,IntegralWallDBHelper.COLUMN_NAME+"=?",
            new String[]{pushDbItem.getName()});

        mDBHelper.close();
      }
    }

  }

  @Override
  public void updateAll(ArrayList<ZPushDBItem> arrArrayList) {
    // Each item goes through update, which opens and closes the database once per item; a null
    // list does nothing.
    if (arrArrayList != null){
      for (ZPushDBItem pushdbitem : arrArrayList){
        update(pushdbitem);
      }
    }
  }

}
