/*
 * Starts file downloads through the system DownloadManager into a "zpush" folder under the public
 * Downloads directory, and records the named ones as ZPushDownloadTask items. The task list lives
 * in ZPushMemoryDB's shared in-memory list, and each insert or finish flag is also written to
 * ZPushDownloadTaskDB. Lookups by download id or package scan that in-memory list, so they see
 * exactly what addDownloadTask put there. The class is a singleton whose context is replaced on
 * each getInstance call, and startDownload needs that context to be set.
 */
package com.zm.push;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.zm.push.local.ZPushDBItem;
import com.zm.push.local.ZPushDownloadTask;
import com.zm.push.local.ZPushDownloadTaskDB;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ZPushDownloadManager {
	private Context mContext = null;
	private static ZPushDownloadManager mInstance = null;
	private String DIRNAME = "zpush";
	
	protected ZPushDownloadManager(){
		initDirs();
	}
	
	/**
	 * Creates the instance once; every call then stores the caller's context, null included,
	 * because this class's setContext has no null guard.
	 */
	public static ZPushDownloadManager getInstance(Context context){
		if(mInstance == null){
			mInstance = new ZPushDownloadManager();
		}
		if(mInstance!=null){
			mInstance.setContext(context);
		}
		return mInstance;
	}
	
	private void initDirs(){
		// The folder is created under the external storage root, while startDownload writes under
		// the public Downloads directory.
		String dirs = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+DIRNAME;
		ZPushLog.i("initDirs  dirs:"+dirs);
		File file = new File(dirs);
		if(!file.exists()){
			file.mkdirs();
		}
	}

	protected void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Returns -1 when the file name is rejected or when downloadname is empty; in the empty case
	 * the request is built but never enqueued.
	 */
	public long startDownload(String downloadname, String downloadurl, String filename, String packagename) {
		long downloadid = -1;
		String fname = "";
		if(TextUtils.isEmpty(filename)){
			fname = ZPushUtils.parseFilename(downloadurl);
		}else{
			fname = filename;
		}
		// The name is checked before any request is built, so a name such as "../x.apk" never
		// reaches DownloadManager and the call returns -1.
		if(!isInsidePublicDir(Environment.DIRECTORY_DOWNLOADS+File.separator+DIRNAME, fname)){
			ZPushLog.i("startDownload  rejected filename:"+fname);
			return downloadid;
		}
		DownloadManager downloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadurl));
              request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,DIRNAME+File.separator+fname);
        // only named downloads are enqueued and tracked
        if(!TextUtils.isEmpty(downloadname)){
        	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        	downloadid = downloadManager.enqueue(request);
        	ZPushDownloadTask task = new ZPushDownloadTask();
    		task.setDownloadid(downloadid);
    		task.setPackage(packagename);
    		task.setInstallSucc(0);
        	addDownloadTask(task);
        }
       
        return downloadid;
	}

	/**
	 * Both paths are made canonical so ".." parts and links are resolved first; the trailing
	 * separator makes a sibling such as ".../zpushX/a" fail the prefix test, and a name of "" or
	 * "." fails because it resolves to the base itself.
	 */
	private boolean isInsidePublicDir(String dirType, String name){
		if(name == null){
			return false;
		}
		try {
			File base = Environment.getExternalStoragePublicDirectory(dirType).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Nothing is stored unless both the task and the list exist; the memory list is updated first,
	 * then the row is inserted, with no duplicate check.
	 */
	public void addDownloadTask(ZPushDownloadTask task) {
		ArrayList<ZPushDBItem> tasklist = ZPushMemoryDB.getInstance().getListDownloadTask();
		if(task!=null&&tasklist!=null){
			tasklist.add(task);
			ZPushDownloadTaskDB.getInstance(ZPushApplication.getAppContext()).insert(task);
		}
	}

	/**
	 * Returns the first task whose id matches, or null; every list item is cast to
	 * ZPushDownloadTask, so the list must hold only that type.
	 */
	public ZPushDownloadTask getDownloadTask(long downloadid) {
		ArrayList<ZPushDBItem> tasklist = ZPushMemoryDB.getInstance().getListDownloadTask();
		if(tasklist!=null){
			for(ZPushDBItem item : tasklist){
				ZPushDownloadTask task = (ZPushDownloadTask) item;
				if(task.getDownloadid()==downloadid){
					return task;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns "" when no context is set or when the system has no file for that id.
	 */
	public String getFileUrlForComplete(long downloadid){
		String path = "";
		if(mContext!=null){
			DownloadManager downloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
			Uri uri = downloadManager.getUriForDownloadedFile(downloadid);
			path = uri != null ? uri.getPath() : ""; // null until the download has succeeded
			ZPushLog.i("getFileUrlForComplete  downlodid:"+downloadid+"  path:"+path);
		}
		return path;
	}

	/**
	 * An empty package name returns null without scanning; otherwise the first task with an equal
	 * package is returned.
	 */
	public ZPushDownloadTask getDownloadTask(String packagename) {
		ArrayList<ZPushDBItem> tasklist = ZPushMemoryDB.getInstance().getListDownloadTask();
		if(tasklist!=null&&!TextUtils.isEmpty(packagename)){
			for(ZPushDBItem item : tasklist){
				ZPushDownloadTask task = (ZPushDownloadTask) item;
				if(packagename.equals(task.getPackage())){
					return task;
				}
			}
		}
		return null;
	}
	
	/**
	 * Sets the finish flag to 1, which ZPushJniBridge's status queries test for, and persists it;
	 * returns false when no task has that id.
	 */
	public boolean setDownloadFinish(long downloadid) {
		ArrayList<ZPushDBItem> tasklist = ZPushMemoryDB.getInstance().getListDownloadTask();
		if(tasklist!=null){
			for(ZPushDBItem item : tasklist){
				ZPushDownloadTask task = (ZPushDownloadTask) item;
				if(task.getDownloadid()==downloadid){
					task.setDownloadFinish(1);
					ZPushDownloadTaskDB.getInstance(ZPushApplication.getAppContext()).update(task);
					return true;
				}
			}
		}
		return false;
	}
}
