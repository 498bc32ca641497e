/*
 * Posts the device's base data plus a push id to a tag server, turns the returned "tags" array
 * into a comma-joined string, and passes it to setTag. setTag splits that string with
 * ZPushUtils.getTagsList and gives the list to PushManager through ZPushHelper. Both steps run on
 * httpTask: the listener's send runs on a worker thread, its return value is passed through
 * publishProgress, and resp then runs on the UI thread. The singleton keeps the last non-null
 * context, and bindZM does nothing without one.
 */
package com.zm.push;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZPushHttp {
	private Context mContext = null;
	private httpTask mBindZMTask = null;
	private static ZPushHttp mInstance = null;
	private final String mBaiduPushUrl = "http://push.example:8099/pushapp/gettag";
	
	public static ZPushHttp getInstance(Context context){
		if(mInstance == null){
			mInstance = new ZPushHttp();
		}
		if(mInstance!=null){
			mInstance.setContext(context);
		}
		return mInstance;
	}
	
	/**
	 * Only baiduid is added to the base data built from the context and the user id; the request
	 * is then sent in the background.
	 */
	public void bindZM(String appid, String baiduid, String baiduchannel, String appversion){
		if(mContext!=null){
			int userid = ZPushUtils.getIMUserid(mContext);
			JSONObject jsonObject = ZPushUtils.makeBasedata(mContext,  userid, "");
			try {
				jsonObject.put("baiduuid", baiduid);
				if (jsonObject!=null) {
					final String postdata = jsonObject.toString();
					// A new task is created on every call, and the field keeps a reference to the
					// latest one.
					mBindZMTask = new httpTask(new httpTaskListener(){

						@Override
						public void resp(String... response) {
							// Empty tags are skipped together with their separator, so
							// ["a","","b"] becomes "a,b".
							String tags = "";
							if(response!=null&&!TextUtils.isEmpty(response[0])){
								try {
									JSONObject jsonObject = new JSONObject(response[0]);
									if(jsonObject!=null&&jsonObject.has("tags")){
										JSONArray jsonArray =jsonObject.getJSONArray("tags");
										if(jsonArray!=null&&jsonArray.length()>0){
											for(int i = 0; i < jsonArray.length(); i++){
												String tag = (String) jsonArray.get(i);
												if(!TextUtils.isEmpty(tag)){
													tags+=tag;
													if(i!=jsonArray.length()-1){
														tags+=",";
													}
												}
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								ZPushLog.i("bindZM setTag:"+tags);
								// Runs for any non-empty response, so a body that fails to parse
								// still calls setTag, with "" as the text.
								setTag(tags);
							}
						}

						@Override
						public String send(String... data) {
							String result = "";
							String postdata = data[0];
							ZPushLog.i("ZPushHttp bind to zm  send"+postdata);
							if (!TextUtils.isEmpty(postdata)) {
								try {
									HttpClient httpclient = new DefaultHttpClient();
									HttpPost httppost = new HttpPost(mBaiduPushUrl);
									StringEntity se = new StringEntity(postdata, "UTF-8");
									httppost.setEntity(se);
									HttpResponse response = httpclient.execute(httppost);
									int statusCode = response.getStatusLine().getStatusCode();
									String body = "";
									if(statusCode == HttpStatus.SC_OK){
										HttpEntity httpEntity = response.getEntity();
										body = EntityUtils.toString(httpEntity);
									}
									// The connection manager is shut down after every request,
									// because each call creates a new client.
									httpclient.getConnectionManager().shutdown();
									ZPushLog.i("ZPushHttp bind to zm result "+body);
									result = body;
								} catch (Exception e) {

									e.printStackTrace();
								}
							}
							return result;
						}
						
					});
					mBindZMTask.execute(postdata);
				}
			} catch (JSONException e) {
				ZPushLog.i("sendMsgToZMServer exception");
				e.printStackTrace();
			}
			
		}
	}
	
	protected void setContext(Context context) {
		if(context!=null){
			mContext = context;
		}
	}
	
	/**
	 * The tag list is built and sent to the SDK inside send, off the UI thread; send returns null,
	 * so onProgressUpdate only logs "null" and resp does nothing.
	 */
	public void setTag(String text){
		ZPushLog.i("ZPushHttp setTag");
		httpTask task = new httpTask(new httpTaskListener(){

			@Override
			public void resp(String... response) {
				
			}

			@Override
			public String send(String... data) {
				if(data!=null){
					List<String> list = ZPushUtils.getTagsList(data[0]);
					ZPushHelper.getInstance(mContext).setTag(mContext, list);
				}
				return null;
			}
			
		});
		task.execute(text);
		
	}
	
	/**
	 * A general-purpose AsyncTask that turns a httpTaskListener into a background send followed by
	 * a resp on the UI thread.
	 */
	public class httpTask extends AsyncTask<String, String, String>{
		
		private httpTaskListener mListener = null;
		public httpTask(httpTaskListener listener){
			mListener = listener;
		}
		
		@Override
		protected String doInBackground(String... data) {
			// The result is delivered through publishProgress, not as the task's result, so
			// onPostExecute receives null.
			if(mListener!=null){
				String response = mListener.send(data);
				publishProgress(response);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			ZPushLog.i("onProgressUpdate :"+progress[0]);
			if(mListener!=null){
				mListener.resp(progress);
			}
		}
	}
	
	 /**
	  * send is called on the background thread with the execute arguments; resp is called on the
	  * UI thread with send's return value as its only element.
	  */
	 public interface httpTaskListener{
		 void resp(String... response);
		 String send(String... data);
	 }

}
