package com.talbenor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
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

@Deprecated
class CheckUpdateThread {

	private final  String TAG="CHECKUPDATETHREAD"; 
	
	
	private Activity activity;
	private Intent intent;
	public static boolean update=false;
	/**
	 * The Handler is created during construction, so it binds to the constructing thread's Looper.
	 * Construct this class on the UI thread, because handleMessage shows dialogs and starts
	 * activities.
	 */
	private final Handler mDownloadHandler=new Handler(){ 
 		@Override
		public void handleMessage(Message msg) {
			
			// 258 takes the failure path, 288 continues to the main activity and 289 shows the
			// update dialog; any other code is ignored.
			switch(msg.what){
	                        case DownloaderCommonCostants.GET_CONFIG_ERROR:
	                        		onDownloadFailed(R.string.download_failed_title, R.string.download_failed_messagge);
	                                break;
	                        case DownloaderCommonCostants.UPDATE_NOT_AVAILABLE: 
	                        	DownloaderHelper.startMainActivity(activity);                                
	                        	Log.d(TAG, "update not available");
	                                break;
	                        case DownloaderCommonCostants.UPDATE_AVAILABLE:
	                        	Log.d(TAG, "update available");
	                                updateDialog();
	                                break;
	                                
	                        default: break;
			}
			
		}
	};
		
    /**
     * Both fields are set before the worker starts, so the worker and the handler always see the
     * activity and intent.
     */
    public CheckUpdateThread(Activity context, Intent intnt) {
    	intent=intnt;
    	activity=context;
    	startCheckUpdateThread(); 
    }
    
    /**
     * If a .done marker is already in the data directory, the app continues with the data it has.
     * Without one there is nothing to show, so the activity finishes.
     */
    public void onDownloadFailed(int errortitle,int errormessage){
  	   if(configFileExists(new File(DownloaderCommonCostants.mDataPath), ".done")){
  		   
  		  DownloaderHelper.startMainActivity(activity);
  		   
  	   }else {
			Log.d(TAG,"Debug no charts found, exiting..");
	  		activity.finish();
				
		}
     }
     
   /**
    * Ok launches the intent given to the constructor and finishes this activity; Cancel continues
    * to the main activity with the current data. Must be called on the UI thread.
    */
   public void updateDialog() {
           AlertDialog.Builder builder = new AlertDialog.Builder(activity);
           Log.d(TAG, "update dialog "+activity.getApplicationInfo());
           builder.setMessage(activity.getText(R.string.update_available_messagge));
           builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                   public void onClick(DialogInterface dialog, int which) {
                       activity.startActivity(intent);
                       activity.finish();
                   }
           });
           builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   
                   public void onClick(DialogInterface dialog, int which) {
                       DownloaderHelper.startMainActivity(activity);
                   }
           });
           builder.show();
   }



/**
 * The listener wraps mDownloadHandler, so the worker's results arrive in handleMessage above.
 */
public void startCheckUpdateThread() {
        DownloaderListener listener = new DownloaderListener(mDownloadHandler);         
        Thread thr = new Thread( new CheckUpdateThread_(listener), "thr" );
        thr.start();
    }

    public boolean configFileExists(File mDataDir, String fileName) {
        File tmpFileVersion = new File(mDataDir, fileName);
        return tmpFileVersion.exists();
    }


    class CheckUpdateThread_ implements Runnable{
            private File mDataDir;
            private HttpConnectionHelper mHttpClient;
            DownloaderListener downloadListener=null;
            public CheckUpdateThread_(){
            	
            }
            public CheckUpdateThread_(DownloaderListener downloader){
            	downloadListener=downloader;
            }
            public void run() {
                    mDataDir = new File(DownloaderCommonCostants.mDataPath);
                    mHttpClient = HttpConnectionHelper.newIstance();                                
                    Config config = getConfig();
                    
                    
                    // Without a config the listener gets a config error and no version files are
                    // read.
                    if( config == null ) {
                            downloadListener.onGetConfigError("CANNOT GET THE CONFIG");
                            mHttpClient.close();
                    }
                    else {
                            // Either marker being older than the config version counts as an
                            // update. Because || short-circuits, .done is read only when
                            // .currentVersion gives no update.
                            if( compareVersion(config, ".currentVersion") || compareVersion(config, ".done")) {
                                    downloadListener.notifyUpdateNeeded("update available");
                                    mHttpClient.close();
                            }
                            else {
                                    downloadListener.notifyUpdateNotNeeded("No new update");
                                    mHttpClient.close();
                                   
                            }
                    }
            }                               

            /**
             * Downloads the config into .configFile in the data directory and parses it. Returns
             * null if either the download or the parse fails.
             */
            public Config getConfig(){
    	    	
    	    	File tmpxml = null;
    	    	
    	    	String url = "";
    	    	InputStream is = null;
    	    	Config localConfig = null;
    	    	 
    	    	Log.d(TAG, "Get_Config Getting Config");
    	    	
    	        
    	    	// The directory must exist before download writes .configFile into it.
    	    	if(!mDataDir.exists()){
    	        	
    	        	Log.d(TAG, "Get_Config creating directory "+mDataDir);
    	                mDataDir.mkdirs();
    	                mDataDir.mkdir();
    	                Log.d(TAG, "Get_Config directory created "+mDataDir.exists());
    	        }
    	    	
    	    	url = DownloaderCommonCostants.getUrl();
    	    	
    	    	String deviceId = ApplicationCommonCostants.getDeviceId();
    			
    	    	// The device id is appended to the base URL exactly as it is, with no separator.
    	    	url = url + deviceId;

    	        tmpxml = download(url,".configFile");
    			
    	    	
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

    	      /**
    	       * Copies the response body into mDataDir/filename and returns that file, or null on
    	       * any failure.
    	       */
    	      private File download(String url, String filename){

    	        
    	        InputStream is = get(url, -1, 0);
    	        File dest = new File(mDataDir, filename);
    	        FileOutputStream os = null;

    	        try {
    	                // The file is opened with append false before the stream is checked, so it
    	                // is truncated even when the request failed.
    	                os = new FileOutputStream(dest, false);
    	        } catch (FileNotFoundException e) {
    	                return null;
    	        }

    	        // 32 KB copy buffer; read returns -1 at the end of the stream, which ends the
    	        // loop.
    	        byte[] mBuffIo = new byte[32768];

    	        if (is == null)
    	                dest = null;
    	        else
    	        while (true) {
    	                int count = 0;
    	                try {
    	                        count = is.read(mBuffIo,0,32768);
    	                } catch (IOException e) {
    	                        // A read or write error returns null rather than a partially
    	                        // written file.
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
    	        return dest;
    	}


    	/** Return the InputStream */
    	  
    	        private InputStream get(String url, long offset, long expected){
    		        // Returns the body stream for url, or null. An offset above 0 requests a byte
    		        // range; download passes -1, so no Range header is sent and 200 is expected.
    		        int expectedStatusCode = HttpStatus.SC_OK;
    		        URI uri;
        	    	Log.d(TAG, "Debug Get "+url);
        	    	HttpParams params = mHttpClient.getParams();
        	    	// Socket read and connect timeouts are both 10 000 ms.
        	    	HttpConnectionParams.setSoTimeout(params, 10000);
        	    	HttpConnectionParams.setConnectionTimeout(params, 10000);     
        	    	try{
        	    		// The URL is percent-decoded before parsing; if the decoded text is not a
        	    		// valid URI, null is returned.
        	    		uri = new URI(URLDecoder.decode(url));
        	    		Log.e(TAG, "uri "+uri);
        	        } catch (URISyntaxException e) {
        	                return null;
        	        }
        	    	 
        	    	
        	    	HttpGet mHttpGet=new HttpGet();
        	        mHttpGet.setURI(uri);
        	        mHttpGet.setParams(params);
        	        HttpResponse response;
        	        // support resume download
        	        try{
        	                if (offset > 0) {
        	                        // For offset 1000 the header is "bytes= 1000-"; with expected
        	                        // 2000 it becomes "bytes= 1000-2000".
        	                        String startFrom = "bytes= " + offset + "-";
        	                        if (expected >= 0)
        	                                startFrom += expected;
        	                       Log.d(TAG,"Get_Config offset > 0! download from " + startFrom);
        	                        mHttpGet.addHeader("Range", startFrom);
        	                        expectedStatusCode = HttpStatus.SC_PARTIAL_CONTENT;
        	                }
        	                response = mHttpClient.execute(mHttpGet);
        	        } catch(Exception e) {
        	                // Request failures are reported to the listener and also returned as
        	                // null.
        	                downloadListener.onGetError(e.getMessage());
        	                return null;
        	        }
        	        int statusCode = response.getStatusLine().getStatusCode();
        	        long readFrom = 0;
        	        if (statusCode != expectedStatusCode) {
        	                // A server that ignores Range answers 200 with the whole body, so the
        	                // first offset bytes are skipped to start where a 206 would have
        	                // started.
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
        	                downloadListener.onGetError(e.getMessage());
        	                is = null;
        	        } catch (IOException e) {
        	                downloadListener.onGetError(e.getMessage());
        	                is = null;
        	        }

        	        return is;
        	}




    /**
     * Reads the version number stored in fileVersion and returns true only when it is lower than
     * Config.fileVersion. A missing file or a null Config.fileVersion gives false, and an empty
     * file counts as 1.0.
     */
    public boolean compareVersion(Config config, String fileVersion) {
    	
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
					downloadListener.onCompareVersionError(e.getMessage());
				}
        		
        		
        		try {
					while ( (len = is.read(versionByte, totalLen, versionByte.length - totalLen)) >0 ){
					     totalLen = totalLen + len;
					}
					is.close();
				} catch (IOException e) {
					downloadListener.onCompareVersionError(e.getMessage());
					return downloadVersion;
				}
        		

            	try {
            		is.close();
				} catch (IOException e) {
					return downloadVersion;
				}
            	
            	

            	// Example: a file holding "1.2" against Config.fileVersion "1.3" gives 1.2 < 1.3,
            	// so true; equal values give false.
            	if(totalLen == 0)
            		currentVersionStringValue = "1.0";
            	else
            		currentVersionStringValue = new String(versionByte,0,totalLen);
            	try {
            		currentVersion = Double.parseDouble(currentVersionStringValue);
            	} catch (NumberFormatException e) {
            		downloadListener.onCompareVersionError(e.getMessage());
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
}
