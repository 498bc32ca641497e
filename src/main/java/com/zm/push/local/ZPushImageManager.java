/*
 * Caches images from URLs as files under zpush/<package name>/ on external storage, through one
 * shared instance. downloadImage skips URLs whose file already exists; otherwise it starts an
 * AsyncTask that fetches the URL over HTTP in the background. The body is streamed to a temporary
 * file and renamed into place only after a complete copy, so a file at the final path marks a
 * finished download. File names come from ZPushUtils.parseFilename, so URLs that yield the same
 * name share one file.
 */
package com.zm.push.local;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.zm.push.ZPushApplication;
import com.zm.push.ZPushLog;
import com.zm.push.ZPushUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ZPushImageManager {
    private static ZPushImageManager mInstance = null;
    /**
     * Base folder; the constructor appends the package name when an application context exists.
     */
    private String mImageDir = Environment.getExternalStorageDirectory().toString() + File.separator + "zpush" + File.separator;
    
    protected ZPushImageManager(){
        final Context context = ZPushApplication.getAppContext();
        if(context != null)
        {
            mImageDir += context.getPackageName()+File.separator;
        }
        
        // Created once here; loadImageFromUrl also creates the parent of each temp file in case it
        // is missing.
        File cacheFolder = new File(mImageDir);
        if (!cacheFolder.exists()) 
        {
            cacheFolder.mkdirs();
        }
    }
    
    public static ZPushImageManager getInstance()
    {
        if( mInstance == null )
        {
            mInstance = new ZPushImageManager();
        }
        
        return mInstance;
    }
    
    /**
     * Checks only that the file is present, not its size or content, so any file at the path
     * counts as cached.
     */
    private boolean imageIsExist( String url )
    {
        boolean result = false;
        String path = getImagePath(url);
        File file = new File(path);
        if (file != null) {
            if (file.exists()) {
                result = true;
            }
        }

        return result;
    }
    
    private void loadImageFromUrl(String url) throws Exception {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(url);
        String path = getImagePath(url);
        HttpResponse response = httpClient.execute(getRequest);
        int code = response.getStatusLine().getStatusCode();
        // Any status other than 200 is logged and nothing is written, so the next downloadImage
        // call tries again.
        if (code != HttpURLConnection.HTTP_OK) {
            ZPushLog.e("loadImageFromUrl error code =" + code);
        } else {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                ZPushLog.e("loadImageFromUrl entity == null");
            } else {

                File tmpFile = new File(path + "_temp");
                File parent = tmpFile.getParentFile();
                if (parent != null && !parent.exists())
                    parent.mkdirs();

                // A temp file left from an earlier attempt is replaced rather than appended to.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                tmpFile.createNewFile();

                FileOutputStream fos = new FileOutputStream(tmpFile);
                try {
                    InputStream is = entity.getContent();
                    byte[] buf = new byte[1024];
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    while (true) {
                        int len = is.read(buf);
                        if (len == -1)
                            break;
                        fos.write(buf, 0, len);
                    }
                } finally {
                    fos.close();
                }

                // Reached only after the copy finished and the stream closed without an exception.
                ZFileUtil.Rename(path + "_temp", path);
            }
        }
    }

    private String parseName(String url) {
        return ZPushUtils.parseFilename(url);
    }

    public String getImageDir()
    {
        return mImageDir;
    }
    
    public String getImagePath(String url)
    {
        return getImageDir() + parseName(url);
    }
    
    public void downloadImage( String url )
    {
        if (TextUtils.isEmpty(url) == false) {
            if (!imageIsExist(url)) {
                loadImageTask task = new loadImageTask();
                task.execute(url);
            }
        }
    }
    
    /**
     * Runs the fetch off the UI thread; any exception is printed and dropped, leaving at most a
     * temp file.
     */
    public class loadImageTask extends AsyncTask<String, String, String>
    {
        @Override
        protected String doInBackground(String... params) {
            try {
                loadImageFromUrl(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
