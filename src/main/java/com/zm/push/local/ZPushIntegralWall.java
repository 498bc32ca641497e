/*
 * Holds one task record with a content JSON string, a date window and two task flags. creator
 * fills it from JSON: it hands the whole object to the base class through setData, then reads the
 * specific keys. isTimeup tests the current date against the window. setResDownload scans the
 * content for image keys and starts their downloads. ZPushIntegralWallDB writes these fields into
 * table columns and rebuilds items through creator when loading.
 */
package com.zm.push.local;

import android.text.TextUtils;

import com.zm.push.ZPushUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZPushIntegralWall extends ZPushDBItem {
  private String mContent = "";                       //内容：JSON格式，以"dd_"开头的键对应需要下载的图片地址
  private String mBegindate = "";                     //开始时间
  private String mEnddate = "";                       //结束时间
  private boolean mbTaskSucc = false;                 //该推广任务是否成功
  private boolean mbAwardSent = false;                //该推广任务的奖励是否已经发放完毕

  /**
   * Never returns null: empty or malformed input gives an item with all defaults, whose empty
   * dates make isTimeup false. A JSONException partway through keeps the fields already set. Any
   * flag value other than 1 reads as false.
   */
  public static ZPushIntegralWall creator(String json) {
    ZPushIntegralWall pushIntegral = new ZPushIntegralWall();
    if (!TextUtils.isEmpty(json)) {
      JSONObject kvs;
      try {
        kvs = new JSONObject(json);
        if (kvs != null) {
          // setData runs first with the full object, so the base fields are in place before the
          // specific keys below are read.
          pushIntegral.setData(kvs);
          if (kvs.has("content")) {
            pushIntegral.setContent(kvs.getString("content"));
          }
          if (kvs.has("begindate")) {
            pushIntegral.setBeginDate(kvs.getString("begindate"));
          }
          if (kvs.has("enddate")) {
            pushIntegral.setEndDate(kvs.getString("enddate"));
          }
          if (kvs.has(KEYWORD_TASKSUCC)) {
            pushIntegral.setTaskSucc(kvs.getInt(KEYWORD_TASKSUCC) == 1);
          }
          if (kvs.has(KEYWORD_AWARDSENT)) {
            pushIntegral.setAwardSent(kvs.getInt(KEYWORD_AWARDSENT) == 1);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return pushIntegral;
  }

  public String getBeginDate() {
    return mBegindate;
  }

  public String getContent() {
    return mContent;
  }

  public String getEndDate() {
    return mEnddate;
  }

  public boolean getTaskSucc() {
    return mbTaskSucc;
  }

  public boolean getAwardSent() {
    return mbAwardSent;
  }


  @Override
  public boolean isTimeup() {
    String strCurDate = ZPushUtils.getCurDate();

    // The window is half-open: a current date equal to begin passes, and one equal to end fails.
    // The test is plain String.compareTo, so these strings must share the exact format that
    // getCurDate returns.
    return !mBegindate.isEmpty() &&
        !mEnddate.isEmpty() &&
        strCurDate.compareTo(mBegindate) >= 0 &&
        strCurDate.compareTo(mEnddate) < 0;
  }

  public void setAwardSent(boolean bSent) {
    mbAwardSent = bSent;

  }

  public void setBeginDate(String starttime) {
    // Empty or null input is ignored, so the field keeps its previous value, which is "" by
    // default; setContent and setEndDate follow the same rule.
    if (!TextUtils.isEmpty(starttime)) {
      mBegindate = starttime;
    }
  }

  private void setContent(String content) {
    if (!TextUtils.isEmpty(content)) {
      mContent = content;
    }
  }

  public void setEndDate(String endtime) {
    if (!TextUtils.isEmpty(endtime)) {
      mEnddate = endtime;
    }
  }

  public void setResDownload() {
    // Only text that starts with "{" and ends with "}" is parsed, and a parse failure is caught so
    // nothing is downloaded. Example: content {"dd_icon":"u1","title":"t"} downloads only u1,
    // because title lacks the prefix.
    if (!TextUtils.isEmpty(mContent) &&
        mContent.startsWith("{") &&
        mContent.endsWith("}")) {
      JSONObject jsonConfig;
      try {
        jsonConfig = new JSONObject(mContent);
        if (jsonConfig != null) {
          JSONArray jsonArray = jsonConfig.names();
          if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
              String key = jsonArray.getString(i);
              if (!TextUtils.isEmpty(key)) {
                if (key.startsWith("dd_")) {
                  if (jsonConfig.has(key)) {
                    String strUrl = jsonConfig.getString(key);
                    ZPushImageManager.getInstance().downloadImage(strUrl);
                  }
                }
              }
            }
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  public void setTaskSucc(boolean bSucc) {
    mbTaskSucc = bSucc;
  }
}
