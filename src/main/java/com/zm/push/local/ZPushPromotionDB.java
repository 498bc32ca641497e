/*
 * Stores promotions in the st_promotion table of zpush.db and reads them back as ZPushPromotion
 * items. A singleton wraps a ZDBHelper subclass that knows the table's schema and turns a row into
 * the JSON that ZPushPromotion.creator parses. Each public call opens the helper, runs one
 * statement and closes it again. Rows are matched by name for update and delete, and dates are
 * kept as text in the getCurDate form, so expiry is a string comparison.
 */
package com.zm.push.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zm.push.ZPushUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Table access for promotions in st_promotion, inside zpush.db. Every call opens and closes the
 * helper, and does nothing when open() fails.
 */
public class ZPushPromotionDB implements ZPushDBInteface {
  private static ZPushPromotionDB mInstance = null;
  private PromotionDBHelper mDBHelper = null;

  /**
   * Sets the database name and the table, and decides how one row becomes JSON.
   */
  private static class PromotionDBHelper extends ZDBHelper {
    private static final String DB_NAME = "zpush.db";
    public static final String TABLE_NAME = "st_promotion";

    public static final String COLUMN_ID = "fid";
    public static final String COLUMN_NAME = "fname";
    public static final String COLUMN_VALID = "fvalid";
    public static final String COLUMN_CONTENT = "fcontent";
    public static final String COLUMN_BEGINDATE = "fbegindate";
    public static final String COLUMN_ENDDATE = "fenddate";

    /**
     * getContent reads columns by position 1 to 5, with fid at 0.
     */
    private static final String CREATE_TABLE = new StringBuffer()
        .append("Create table  IF NOT EXISTS ").append(TABLE_NAME).append(" (")
        .append(COLUMN_ID).append(" integer primary key autoincrement,")
        .append(COLUMN_NAME).append(" text not null,")
        .append(COLUMN_VALID).append(" integer not null,")
        .append(COLUMN_CONTENT).append(" text not null,")
        .append(COLUMN_BEGINDATE).append(" date not null,")
        .append(COLUMN_ENDDATE).append(" date not null)")
        .toString();

    public PromotionDBHelper(Context context) {
      super(context, DB_NAME, TABLE_NAME, CREATE_TABLE);
    }

    @Override
    public String getContent(Cursor cur) {
      String strContent = "";
      // A null cursor, or a row without exactly six columns, yields an empty string, which the
      // caller still hands to ZPushPromotion.creator.
      if (cur != null && cur.getColumnCount() == 6) {
        try {
          JSONObject jobj = new JSONObject();
          jobj.put("name", cur.getString(1));
          jobj.put("valid", cur.getInt(2));
          jobj.put("content", cur.getString(3));
          jobj.put("begindate", cur.getString(4));
          jobj.put("enddate", cur.getString(5));
          // Any exception while reading the row is caught and leaves strContent empty.
          strContent = jobj.toString();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return strContent;
    }
  }

  protected ZPushPromotionDB(Context context) {
    mDBHelper = new PromotionDBHelper(context);
  }

  /**
   * The instance is made once, and every call with a non-null context swaps that context into the
   * helper, so the latest caller's context is the one used.
   */
  public static ZPushPromotionDB getInstance(Context context) {
    if (null == mInstance) {
      mInstance = new ZPushPromotionDB(context);
    }
    if (context != null) {
      mInstance.mDBHelper.setContext(context);
    }
    return mInstance;
  }

  /**
   * Deletes rows whose end date sorts before now.
   */
  @Override
  public void deleteExpired() {
    // Both sides share the yyyy-MM-dd HH:mm:ss form, so fenddate < now as text means the end has
    // passed; a row ending exactly now is kept.
    String strCurDate = ZPushUtils.getCurDate();
    if (!TextUtils.isEmpty(strCurDate) && mDBHelper.open()) {
      mDBHelper.delete(PromotionDBHelper.COLUMN_ENDDATE + "<?", new String[]{strCurDate});
      mDBHelper.close();
    }
  }

  @Override
  public void delete(ZPushDBItem pushDbItem) {
    if (pushDbItem != null && mDBHelper.open()) {
      mDBHelper.delete(PromotionDBHelper.COLUMN_NAME + "=?", new String[]{pushDbItem.getName()});
      mDBHelper.close();
    }
  }

  @Override
  public void deleteAll() {
    if (mDBHelper.open()) {
      // A null where-clause and null arguments delete every row in the table.
      mDBHelper.delete(null, null);
      mDBHelper.close();
    }
  }

  /**
   * Adds the valid rows whose date window holds now, and returns their number.
   */
  @Override
  public int load(ArrayList<ZPushDBItem> arrLists) {
    int nCount = 0;
    if (arrLists != null && mDBHelper.open()) {
      // select * returns the six columns in table order, which getContent needs.
      Cursor curDb = mDBHelper.query("select * from " + PromotionDBHelper.TABLE_NAME, null);
      if (curDb != null) {
        while (curDb.moveToNext()) {
          ZPushDBItem pushDbItem = ZPushPromotion.creator(mDBHelper.getContent(curDb));
          // Rows that are invalid or outside their date window stay in the table but are not
          // loaded; only deleteExpired removes them.
          if (pushDbItem.isValid() && pushDbItem.isTimeup()) {
            arrLists.add(pushDbItem);
            nCount++;
          }
        }
        curDb.close();
      }
      mDBHelper.close();
    }
    return nCount;
  }

  private ContentValues values(ZPushDBItem pushDbItem) {
    // Because of this cast, only ZPushPromotion items can be written; any other item type throws
    // ClassCastException.
    ZPushPromotion promotion = (ZPushPromotion) pushDbItem;
    ContentValues values = new ContentValues();
    values.put(PromotionDBHelper.COLUMN_NAME, promotion.getName());
    // Validity is stored as 1 or 0 in the not-null integer column.
    values.put(PromotionDBHelper.COLUMN_VALID, promotion.isValid() ? 1 : 0);
    values.put(PromotionDBHelper.COLUMN_CONTENT, promotion.getContent());
    values.put(PromotionDBHelper.COLUMN_BEGINDATE, promotion.getBegindate());
    values.put(PromotionDBHelper.COLUMN_ENDDATE, promotion.getEnddate());
    return values;
  }

  @Override
  public void insert(ZPushDBItem pushDbItem) {
    if (pushDbItem != null && mDBHelper.open()) {
      mDBHelper.insert(values(pushDbItem));
      mDBHelper.close();
    }
  }

  @Override
  public void update(ZPushDBItem pushDbItem) {
    if (pushDbItem != null && mDBHelper.open()) {
      // An update whose name matches no row changes nothing and adds no row; ZPushMemoryDB.hold
      // calls insert for new names.
      mDBHelper.update(values(pushDbItem), PromotionDBHelper.COLUMN_NAME + "=?",
          new String[]{pushDbItem.getName()});
      mDBHelper.close();
    }
  }

  @Override
  public void updateAll(ArrayList<ZPushDBItem> arrArrayList) {
    if (arrArrayList != null) {
      for (ZPushDBItem pushdbitem : arrArrayList) {
        // Each item opens and closes the helper on its own.
        update(pushdbitem);
      }
    }
  }
}
