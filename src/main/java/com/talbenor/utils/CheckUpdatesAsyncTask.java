package com.talbenor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import it.brinotor.ApplicationCommonCostants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.osm.R;

/**
 * Runs the update check as an AsyncTask. A blocking progress dialog stays up while the config is
 * fetched and the versions compared, and the outcome is handled on the UI thread.
 */
public class CheckUpdatesAsyncTask extends AsyncTask<Void, Void, Short>{

    private static final String TAG = "CheckUpdatesAsyncTask";

    private Activity mActivity;
    private ProgressDialog mDialog;
    private Intent mIntent;
    public CheckUpdatesAsyncTask(Activity activity, Intent intent){
        super();
        mActivity = activity;
        mIntent = intent;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is indeterminate and not cancelable, so the user waits until onPostExecute
        // dismisses it.
        mDialog = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.checking_for_maps_updates), true, false);
    }

    @Override
    protected Short doInBackground(Void... params) {
        File mDataDir = new File(DownloaderCommonCostants.mDataPath);
        HttpConnectionHelper mHttpClient = HttpConnectionHelper.newIstance();
        Config config = getConfig(mHttpClient, mDataDir);
        // Starts as 288 unless changed below. onPostExecute switches on these same three values,
        // so both places must stay in step.
        short updateValue = DownloaderCommonCostants.UPDATE_NOT_AVAILABLE;
                            
        if( config == null ){

            // The version checks still run after a failed fetch, so a true result replaces 258
            // with 289.
            updateValue = DownloaderCommonCostants.GET_CONFIG_ERROR;
        }
        if( compareVersion(config, mDataDir, ".currentVersion") || compareVersion(config, mDataDir, ".done"))
        {
            updateValue = DownloaderCommonCostants.UPDATE_AVAILABLE;
        }
        // The client is closed on every path, including a failed fetch.
        mHttpClient.close();
        return new Short(updateValue);
    }

    @Override
    protected void onPostExecute(Short result) {
        super.onPostExecute(result);
        // The dialog is dismissed before any navigation, because each branch may finish the
        // activity.
        mDialog.dismiss();
        switch(result){
            case DownloaderCommonCostants.GET_CONFIG_ERROR:
                onDownloadFailed(R.string.download_failed_title, R.string.download_failed_messagge);
                break;
            case DownloaderCommonCostants.UPDATE_NOT_AVAILABLE: 
                DownloaderHelper.startMainActivity(mActivity);                                
                Log.d(TAG, "update not available");
                break;
            case DownloaderCommonCostants.UPDATE_AVAILABLE:
                Log.d(TAG, "update available");
                updateDialog();
                break;

                default: break;
        }
        
    }

    /**
     * If a .done marker exists, the app continues with the existing data; otherwise there is
     * nothing to show and the activity finishes.
     */
    public void onDownloadFailed(int errortitle,int errormessage){
        if(configFileExists(new File(DownloaderCommonCostants.mDataPath), ".done")){

               DownloaderHelper.startMainActivity(mActivity);

        }else {
             Log.d(TAG,"Debug no charts found, exiting..");
             mActivity.finish();

        }
     }
     

    /**
     * Ok launches mIntent and finishes this activity; Cancel continues to the main activity.
     */
    public void updateDialog() {
         AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
         Log.d(TAG, "update dialog "+mActivity.getApplicationInfo());
         builder.setMessage(mActivity.getText(R.string.update_available_messagge));
         builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                 public void onClick(DialogInterface dialog, int which) {
                       mActivity.startActivity(mIntent);
                       mActivity.finish();
                 }
         });
         builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                 
                 public void onClick(DialogInterface dialog, int which) {
                     DownloaderHelper.startMainActivity(mActivity);
                 }
         });
         builder.show();
    }

    public boolean configFileExists(File mDataDir, String fileVersion) {
        File tmpFileVersion = null;

        tmpFileVersion = new File(mDataDir, fileVersion);
        if (tmpFileVersion.exists())
            return true;
        else
            return false;
    }

    /**
     * Downloads .configFile into mDataDir and parses it. Returns null if the download or the parse
     * fails.
     */
    public Config getConfig(HttpConnectionHelper mHttpClient, File mDataDir){

        File tmpxml = null;

        String url = "";
        InputStream is = null;
        Config localConfig = null;

        Log.d(TAG, "Get_Config Getting Config");


        if(!mDataDir.exists()){

                Log.d(TAG, "Get_Config creating directory "+mDataDir);
                mDataDir.mkdirs();
                mDataDir.mkdir();
                Log.d(TAG, "Get_Config directory created "+mDataDir.exists());
        }

        url = DownloaderCommonCostants.getUrl();

        String deviceId = ApplicationCommonCostants.getDeviceId();

        url = url + deviceId;

        tmpxml = download(url,mHttpClient,mDataDir,".configFile");


        if( tmpxml == null ){
            Log.d(TAG, "Get_Config tmpxml error");

          }
            else {
                    try {
                            is = new FileInputStream(tmpxml);
                           localConfig = DownloaderXmlHandler.parse(is);
                    } catch (FileNotFoundException e) {
                            localConfig = null;
                            return localConfig;
                    }catch (Exception e) {
                            localConfig = null;
                            return localConfig;
                    } finally {
                            if (is != null) {
                                    try {
                                            is.close();
                                    } catch (IOException e) {
                                    }
                            }
                    }
                    Log.d(TAG, "Get_Config Config retrieved");
            }


        return localConfig;
    }

  private File download(String url, HttpConnectionHelper mHttpClient,File mDataDir,String filename){


        InputStream is = get(url, mHttpClient,-1, 0);
        
        File dest = null;
        // The destination is opened only once a body stream exists, so a failed request leaves any
        // existing .configFile untouched.
        if (is == null)
                    dest = null;
        else {
        dest = new File(mDataDir, filename);
        FileOutputStream os = null;

        try {
                // Append is false, so each successful fetch replaces the whole file.
                os = new FileOutputStream(dest, false);
        } catch (FileNotFoundException e) {
                return null;
        }

        byte[] mBuffIo = new byte[32768];

      
             while (true) {
                int count = 0;
                try {
                        count = is.read(mBuffIo,0,32768);
                } catch (IOException e) {
                        // A read or write error returns null rather than a partially written file.
                        dest = null;
                        break;
                }
                if (count < 0)
                        break;
                try {
                        os.write(mBuffIo, 0, count);
                } catch (IOException e) {
                        dest = null;
                        break;
                }
        }
        try {
                os.close();
        } catch (IOException e) {
                dest = null;
        }
        }

        return dest;
}


/** Return the InputStream */


        private InputStream get(String url, HttpConnectionHelper mHttpClient, long offset, long expected){
                // An offset above 0 requests a byte range; download passes -1, so no Range header
                // is sent and 200 is expected. Timeouts are 10 000 ms.
                int expectedStatusCode = HttpStatus.SC_OK;
                URI uri;
                Log.d(TAG, "Debug Get "+url);
                HttpParams params = mHttpClient.getParams();
                HttpConnectionParams.setSoTimeout(params, 10000);
                HttpConnectionParams.setConnectionTimeout(params, 10000);
                try{
                    uri = new URI(URLDecoder.decode(url));
                    Log.e(TAG, "uri "+uri);
                } catch (URISyntaxException e) {
                        return null;
                }


                HttpGet mHttpGet = new HttpGet();
                mHttpGet.setURI(uri);
                mHttpGet.setParams(params);
                HttpResponse response;
                // support resume download
                try {
                        if (offset > 0) {
                                String startFrom = "bytes= " + offset + "-";
                                if (expected >= 0)
                                        startFrom += expected;
                               Log.d(TAG,"Get_Config offset > 0! download from " + startFrom);
                                mHttpGet.addHeader("Range", startFrom);
                                expectedStatusCode = HttpStatus.SC_PARTIAL_CONTENT;
                        }
                        response = mHttpClient.execute(mHttpGet);
                    } catch(Exception e) {
                    // Request failures return null without any report.
                    return null;
                    }
                int statusCode = response.getStatusLine().getStatusCode();
                long readFrom = 0;
                if (statusCode != expectedStatusCode) {
                        // A server that ignores Range answers 200 with the whole body, so offset
                        // bytes are skipped to reach the same start point.
                        if (statusCode == HttpStatus.SC_OK && expectedStatusCode ==HttpStatus.SC_PARTIAL_CONTENT) {

                                readFrom = offset;
                                Log.d(TAG,"Get_Config skip " + readFrom + "bytes");
                        }
                        else {
                                Log.d(TAG,"Get_Config error.. expectedStatusCode is not what's expected");
                                return null;
                        }
                }
                Log.d(TAG,"Debug file correctly downloaded");
                HttpEntity entity = response.getEntity();

                InputStream is;
                try {
                        is = entity.getContent();
                        if (readFrom > 0) {
                                is.skip(readFrom);
                        }
                } catch (IllegalStateException e) {
                        is = null;
                } catch (IOException e) {
                        is = null;
                }

                return is;
        }




/**
 * Returns true only when the number stored in fileVersion is lower than Config.fileVersion. A
 * missing file, an I/O error or a null Config.fileVersion gives false, and an empty file counts as
 * 1.0.
 */
public boolean compareVersion(Config config, File mDataDir, String fileVersion) {

    boolean downloadVersion=false;
    byte [] versionByte=new byte[16];
    double  currentVersion = 1.0;
    double configVersion = 0.0;
    String currentVersionStringValue = null;

   int len = 0,totalLen = 0;

    FileInputStream is = null;



            if(configFileExists(mDataDir, fileVersion)){

                    try {
                            is = new FileInputStream(new File(mDataDir, fileVersion));
                                } catch (FileNotFoundException e) {
                                        return downloadVersion;
                                }


                    try {
                                while ( (len = is.read(versionByte, totalLen, versionByte.length - totalLen)) >0 ){
                                     totalLen = totalLen + len;
                                }
                                is.close();
                            } catch (IOException e) {
                                    return downloadVersion;
                            }


                    try {
                            is.close();
                        } catch (IOException e) {
                                return downloadVersion;
                        }



                    // Example: "1.2" against "1.3" gives true; "1.3" against "1.3" gives false.
                    if(totalLen == 0)
                            currentVersionStringValue = "1.0";
                    else
                            currentVersionStringValue = new String(versionByte,0,totalLen);
                    try {
                            currentVersion = Double.parseDouble(currentVersionStringValue);
                    } catch (NumberFormatException e) {
                            return downloadVersion;
                    }
                    Log.d(TAG, "Version "+currentVersion);
                    Log.d(TAG, "Version "+Config.fileVersion);


                    if(Config.fileVersion != null) {
                            configVersion = new Double(Config.fileVersion);

                            Log.d(TAG, "Version in checkverision.. current "+currentVersion+" config version "+configVersion);


                                             if( currentVersion < configVersion )
                                                    downloadVersion = true;

                    }
                    else
                            return downloadVersion;
                }

       return downloadVersion;

    }
}
