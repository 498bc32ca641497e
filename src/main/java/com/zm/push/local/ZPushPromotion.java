/*
 * Holds one promotion record. creator passes the parsed JSON to the base class through setData and
 * then reads the content and date window, and isTimeup tests the current date against that window.
 * toString writes name, valid flag, content and dates back as JSON, with the keys that creator
 * reads. The setters ignore empty strings, so absent or blank values keep the "" defaults.
 */
package com.zm.push.local;

import android.text.TextUtils;

import com.zm.push.ZPushUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ZPushPromotion extends ZPushDBItem {
  private String mContent = "";                       //内容
  private String mBegindate = "";                     //通知的开始时间
  private String mEnddate = "";                       //通知的结束时间

  /**
   * Never returns null: empty or malformed input gives a default item, which isTimeup rejects
   * because its dates stay empty.
   */
  public static ZPushPromotion creator(String json) {
    ZPushPromotion pushPromotion = new ZPushPromotion();
    if (!TextUtils.isEmpty(json)) {
      JSONObject kvs;
      try {
        kvs = new JSONObject(json);
        if (kvs != null) {
          pushPromotion.setData(kvs);
          if (kvs.has("content")) {
            pushPromotion.setContent(kvs.getString("content"));
          }
          if (kvs.has("begindate")) {
            pushPromotion.setBegindate(kvs.getString("begindate"));
          }
          if (kvs.has("enddate")) {
            pushPromotion.setEnddate(kvs.getString("enddate"));
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return pushPromotion;
  }

  public String getBegindate() {
    return mBegindate;
  }

  public String getContent() {
    return mContent;
  }

  public String getEnddate() {
    return mEnddate;
  }

  @Override
  public boolean isTimeup() {
    String strCurDate = ZPushUtils.getCurDate();
    // Begin is inclusive and end is exclusive, compared as plain strings against the text from
    // getCurDate.
    return !mBegindate.isEmpty() && !mEnddate.isEmpty() &&
        strCurDate.compareTo(mBegindate) >= 0 &&
        strCurDate.compareTo(mEnddate) < 0;
  }

  public void setBegindate(String begindate) {
    if (!TextUtils.isEmpty(begindate)) {
      mBegindate = begindate;
    }

  }

  public void setContent(String content) {
    if (!TextUtils.isEmpty(content)) {
      mContent = content;
    }

  }

  public void setEnddate(String enddate) {
    if (!TextUtils.isEmpty(enddate)) {
      mEnddate = enddate;
    }
  }

  @Override
  public String toString() {
    String strInfo = "";
    JSONObject jsonInfo = new JSONObject();

    if (jsonInfo != null){
      try {
        jsonInfo.put("name",getName());
        jsonInfo.put("valid",isValid()?1:0);
        jsonInfo.put("content",getContent());
        jsonInfo.put("begindate",mBegindate);
        jsonInfo.put("enddate",mEnddate);

      }catch (Exception e){

      }finally {
        // Built in finally, so the JSON collected so far is returned even if a put throws; the
        // exception itself is dropped.
        strInfo = jsonInfo.toString();
      }

    }
    return strInfo;

  }


}
