/*
 * Represents one push notification parsed from JSON. The two creator methods read the KEY_
 * constants, leave defaults for absent keys and fix a hash, either taken from the input text or
 * given by the caller. toString writes the same keys back, so ZPushMessageDB can store the text
 * and rebuild the message later through the two-argument creator with the saved hash.
 * timeupNotify, also reached through isTimeforNotify, tests whether the current date lies in the
 * show window.
 */
package com.zm.push.local;

import android.text.TextUtils;

import com.zm.push.ZPushUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPushMessage {
  private boolean mValid = true;                     //消息是否有效
  private boolean mCanclear = true;                  //消息能否从通知栏清除
  private int mType = ZPUSH_MSG_TYPE_TEXT;           //消息类型：1（文字）；2（网页）；3（下载）；4（积分）；5（推广）；6（自定义数据）
  private String mTitle = "";                        //Notification标题
  private String mContent = "";                      //消息内容
  private String mShowtimebegin = "";                //推送开始时间
  private String mShowtimeend = "";                  //推送截止时间
  private int mShowCount = 1;                        //推送次数
  private String mUserData = "";                     //其他扩展自定义数据,留给应用程序来调用
  private String mOverrideid = "";                   //消息覆盖标识，当该字符串非空且相同的时候，新发过来的消息将覆盖以往的
  /**
   * Set by creator from the input text's hashCode, or to the value passed to the two-argument
   * creator. ZPushMessageDB stores it in its own column and deletes rows by it.
   */
  private int mHashCode = 0;                         //消息的hashcode
  private String mTickerText = "";                   //通知栏提示文字
  private String mUrl = "";                          //类型2存url，类型3存储下载地址
  /**
   * Derived in the constructor from the creation time. It is not read from JSON and not written by
   * toString.
   */
  private int mID = 0;                               //通知ID
  private String mWarningTone = "default";           //提示音
  private int mVibrate = 0;                         //震动设置

  public final static int ZPUSH_MSG_TYPE_TEXT = 1;
  public final static int ZPUSH_MSG_WEB_URL = 2;
  public final static int ZPUSH_MSG_DOWNLOAD_URL = 3;
  public final static int ZPUSH_MSG_INTEGRALWALL = 4;
  public final static int ZPUSH_MSG_PROMOTION = 5;
  public final static int ZPUSH_MSG_CUSTOMDATA = 6;

  /**
   * The same keys are used by creator to read and by toString to write, so toString output can be
   * fed back into creator.
   */
  public static final String KEY_VALID = "valid";
  public static final String KEY_CANCLEAR = "canclear";
  public static final String KEY_TYPE = "type";
  public static final String KEY_TITLE = "title";
  public static final String KEY_CONTENT = "content";
  public static final String KEY_SHOWTIMEBEGIN = "showtimebegin";
  public static final String KEY_SHOWTIMEEND = "showtimeend";
  public static final String KEY_SHOWCOUNT = "showcount";
  public static final String KEY_USERDATA = "userdata";
  public static final String KEY_OVERRIDEID = "overrideid";
  public static final String KEY_URL = "url";
  public static final String KEY_WARNINGTONE = "warningtone";
  public static final String KEY_VIBRATE = "vibrate";

  /**
   * Returns null for empty input or text that does not parse as a JSON object. A JSONException on
   * any field also discards the partly filled message. Absent keys keep the field defaults, and
   * valid and canclear are true only for the value 1.
   */
  public static ZPushMessage creator(String jsonData) {
    ZPushMessage pushMessage = null;

    if (!TextUtils.isEmpty(jsonData)) {
      JSONObject kvs;
      try {
        kvs = new JSONObject(jsonData);

        if (kvs != null) {
          pushMessage = new ZPushMessage();

          if (pushMessage != null) {
            if (kvs.has(KEY_VALID)) {
              pushMessage.setValid(kvs.getInt(KEY_VALID) == 1);
            }

            if (kvs.has(KEY_CANCLEAR)) {
              pushMessage.setCanclear(kvs.getInt(KEY_CANCLEAR) == 1);
            }

            if (kvs.has(KEY_TYPE)) {
              pushMessage.setType(kvs.getInt(KEY_TYPE));
            }

            if (kvs.has(KEY_TITLE)) {
              pushMessage.setTitle(kvs.getString(KEY_TITLE));
            }

            if (kvs.has(KEY_CONTENT)) {
              pushMessage.setContent(kvs.getString(KEY_CONTENT));
            }

            if (kvs.has(KEY_SHOWTIMEBEGIN)) {
              pushMessage.setShowtimebegin(kvs.getString(KEY_SHOWTIMEBEGIN));
            }

            if (kvs.has(KEY_SHOWTIMEEND)) {
              pushMessage.setShowtimeend(kvs.getString(KEY_SHOWTIMEEND));
            }

            if (kvs.has(KEY_SHOWCOUNT)) {
              pushMessage.setShowcount(kvs.getInt(KEY_SHOWCOUNT));
            }

            if (kvs.has(KEY_USERDATA)) {
              pushMessage.setUserdata(kvs.getString(KEY_USERDATA));
            }

            if (kvs.has(KEY_OVERRIDEID)) {
              pushMessage.setOverrideid(kvs.getString(KEY_OVERRIDEID));
            }

            if (kvs.has(KEY_URL)) {
              pushMessage.setUrl(kvs.getString(KEY_URL));
            }

            if (kvs.has(KEY_WARNINGTONE)) {
              pushMessage.setWarningTone(kvs.getString(KEY_WARNINGTONE));

            }

            if (kvs.has(KEY_VIBRATE)) {
              pushMessage.setVibrate(kvs.getInt(KEY_VIBRATE));

            }
          }

          // The default hash is the hashCode of the exact input text, so two strings with the same
          // fields but different spacing or key order get different hashes.
          pushMessage.setHashcode(jsonData.hashCode());
        }
      } catch (JSONException e) {
        e.printStackTrace();
        pushMessage = null;
      }
    }

    return pushMessage;
  }

  /**
   * Used when reloading from the database, so the message keeps the hash stored with it instead of
   * one recomputed from the text.
   */
  public static ZPushMessage creator(String jsonData, int hashcode) {
    ZPushMessage pushMessage = creator(jsonData);
    if (pushMessage != null) {
      pushMessage.setHashcode(hashcode);
    }

    return pushMessage;
  }

  public ZPushMessage() {
    // The ID is the hashCode of the current time in milliseconds written as decimal digits, fixed
    // at construction and untouched by creator.
    mID = String.valueOf(System.currentTimeMillis()).hashCode();
  }

  public String getContent() {
    return mContent;
  }

  public boolean getCanclear() {
    return mCanclear;
  }

  public int getHashcode() {
    return mHashCode;
  }

  public int getID() {
    return mID;
  }

  public String getOverrideid() {
    return mOverrideid;
  }

  public int getShowcount() {
    return mShowCount;
  }

  public String getShowtimebegin() {
    return mShowtimebegin;
  }

  public String getShowtimeend() {
    return mShowtimeend;
  }

  public String getTickerText() {
    return mTickerText;
  }

  public String getTitle() {
    return mTitle;
  }

  public int getType() {
    return mType;
  }

  public String getUrl() {
    return mUrl;
  }

  public String getUserdata() {
    return mUserData;
  }

  public boolean getValid() {
    return mValid;
  }

  public int getVibrate() {
    return mVibrate;
  }

  public String getWarningTone() {
    return mWarningTone;
  }

  public boolean isTimeforNotify() {
    return timeupNotify();
  }

  /**
   * Unlike the setters in ZPushIntegralWall and ZPushPromotion, these store empty strings too, so
   * an empty JSON value replaces the default.
   */
  private void setCanclear(boolean canclear) {
    mCanclear = canclear;
  }

  private void setContent(String content) {
    mContent = content;
  }

  private void setHashcode(int hashcode) {
    mHashCode = hashcode;
  }

  private void setOverrideid(String overrideid) {
    mOverrideid = overrideid;
  }

  private void setShowcount(int showcount) {
    mShowCount = showcount;
  }

  private void setShowtimebegin(String showtimebegin) {
    this.mShowtimebegin = showtimebegin;
  }

  private void setShowtimeend(String showtimeend) {
    this.mShowtimeend = showtimeend;
  }

  private void setTitle(String title) {
    mTitle = title;
  }

  private void setType(int type) {
    mType = type;
  }

  private void setUrl(String url) {
    mUrl = url;
  }

  private void setUserdata(String userdata) {
    mUserData = userdata;
  }

  private void setValid(boolean valid) {
    mValid = valid;
  }

  private void setVibrate(int mod) {
    mVibrate = mod;
  }

  private void setWarningTone(String sound) {
    mWarningTone = sound;
  }

  /**
   * Both show times must be non-empty. Begin is inclusive and end is exclusive, and both are
   * compared as plain strings with the text from getCurDate.
   */
  public boolean timeupNotify() {
    String strCurDate = ZPushUtils.getCurDate();

    // 获得当前时刻是否在需要推送的时间
    return !mShowtimebegin.isEmpty() && !mShowtimeend.isEmpty() &&
        strCurDate.compareTo(mShowtimebegin) >= 0 &&
        strCurDate.compareTo(mShowtimeend) < 0;
  }

  @Override
  public String toString() {
    // Booleans are written as 1 or 0 to match the == 1 test in creator. The hash, ID and ticker
    // text are not written, so reading this output back through the one-argument creator gives the
    // hash of this new text.
    JSONObject kvs = new JSONObject();
    try {
      kvs.put(KEY_VALID, getValid() ? 1 : 0);
      kvs.put(KEY_CANCLEAR, getCanclear() ? 1 : 0);
      kvs.put(KEY_TYPE, getType());
      kvs.put(KEY_TITLE, getTitle());
      kvs.put(KEY_CONTENT, getContent());
      kvs.put(KEY_SHOWTIMEBEGIN, getShowtimebegin());
      kvs.put(KEY_SHOWTIMEEND, getShowtimeend());
      kvs.put(KEY_SHOWCOUNT, getShowcount());
      kvs.put(KEY_USERDATA, getUserdata());
      kvs.put(KEY_OVERRIDEID, getOverrideid());
      kvs.put(KEY_URL, getUrl());
      kvs.put(KEY_WARNINGTONE, getWarningTone());
      kvs.put(KEY_VIBRATE, getVibrate());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return kvs.toString();
  }
}
