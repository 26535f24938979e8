package com.talbenor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.brinotor.CommonBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.osm.R;
import org.xml.sax.SAXException;

public class DownloaderMainActivity extends  Activity{
	
	private static final String TAG = "DOWNLOADERMAINACTIVITY";
	
	private Thread mDownloader = null;
	private long mStartTime;
	
	//costanti per calcolare il tempo
	private static final long MS_PER_SECOND = 1000;
	private static final long MS_PER_MINUTE = 60 * 1000;
	private static final long MS_PER_HOUR = 60 * 60 * 1000;
	private static final long MS_PER_DAY = 24 * 60 * 60 * 1000;
	
	
	TextView custom;
	TextView operation = null;
	TextView mProgress;
	TextView mTimeRemaining;
	TextView speed;
	static ProgressDialog pd;
	static int mProgressStatus = 0;
	
	//---------------------------------------------------------------------------------------------------
	//---------------------------------------START CHECK PROCEDURE---------------------------------------
	//---------------------------------------------------------------------------------------------------
	
	/*	qui gestiamo anche il caso in cui sia installata una versione precedente e nella cartella principale esiste 
	un file .downloadConfig*/	   
	//questo metodo controlla se l'app e' gia stata scaricata
	public static boolean ensureDownloaded(Activity activity,Intent activityToStartAfterDownloading) {
		
		DownloaderCommonCostants.isInterrupted=false;
		boolean result= false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		File unzipDone= new File(DownloaderCommonCostants.mDataPath,".done");
		File currentDir= new File(DownloaderCommonCostants.mDataPath);
		
		Log.d(TAG, "Debug in ensureDownload");
		
		//il download risulta completato se esiste il file .done nella cartella principale
		//oppure se UNZIP_DONE_ e' salvato nelle preferenze
	
		if(unzipDone.exists()|| ! prefs.getString("UNZIP_DONE_","not_found").equals("not_found")){

			Log.d(TAG, "Debug unzip_done file exists.");
			
			File currentDir2= new File(DownloaderCommonCostants.mDataPath);
			Log.d(TAG, "listing files " +currentDir2.getName() );
			fillChartsPath(currentDir2);
			
			Log.d(TAG, "Debug just before checking update");
			
			//controllo se e' il caso di una update
			new CheckUpdatesAsyncTask(activity,activityToStartAfterDownloading).execute();
			
			Log.d(TAG, "Debug just after checking update");
			result = true;
		}
		else{
			// With no marker, the presence of a subfolder in the data folder is taken as an older
			// install. This call also sets CommonBase.chartsDir.
			if(fillChartsPath(currentDir)!= null){
				Log.d(TAG, "Debug an older version exists!!!");
				//siccome non c'e' il file .done vedo se c'e' il .downloadConfig quindi controllo SOLO su di lui per portare l'applicazione in uno stato di cui e' capace di gestire
				File downloadConfig= new File(DownloaderCommonCostants.mDataPath,".downloadConfig");
			     if(downloadConfig.exists()){
		    	//allora cominciamo a elaborare!
		    	Config currentVersion=null;

		    	InputStream istr;
				try {
					istr = new FileInputStream(downloadConfig);
				} catch (FileNotFoundException e1) {
					return false;
				}
						try {
							currentVersion = DownloaderXmlHandler.parse(istr);
						} catch (UnsupportedEncodingException e) {
							return false;
						} catch (IOException e) {
							return false;
						}  catch (SAXException e) {
							return false;
						}finally {
							try {
								istr.close();
							} catch (IOException e) {}
						}
						//se il file di configurazione non contiene nessuna versione esco
						if ( currentVersion == null){
							 return false;
						}
						else{
						//allora scrivo il file in cui si dice al programma che ha terminato il download correttamente
						File f = new File(DownloaderCommonCostants.mDataPath,".done");
						FileOutputStream n = null;
						try {
							n = new FileOutputStream(f);
						} catch (FileNotFoundException e) {
							return false;
						}
					  	try {
							n.close();
						} catch (IOException e) {
							return false;
						}
					  	
					  	//allora adesso scrivo nel file la corrente
					  	f = new File(DownloaderCommonCostants.mDataPath,".currentVersion");
						n = null;
						try {
							n = new FileOutputStream(f);
						} catch (FileNotFoundException e) {
							return false;
						}
					  	try {
							// getBytes uses the platform default charset.
							n.write((currentVersion.version).getBytes());
							 n.close();
						} catch (IOException e) {
							return false;
						}
						Log.d("Debug", "It is a old version. I ve written the unzip_done e currentVersion files. Now check for update.....");		
						
						//elimino il vecchio .downloadConfig e controllo se c'e' una update
						downloadConfig.delete();
						new CheckUpdateThread(activity,activityToStartAfterDownloading);

				        return true;
						}
			     }
				
			}

			// Nothing usable was found, so the passed intent is started and the caller closes.
			activity.startActivity(activityToStartAfterDownloading);
			activity.finish();
			result = true;
		}


	return result;
			
	}	
	
	  /**
	   * Looks for the first subdirectory of the given folder and stores its name
	   * in CommonBase.chartsDir.
	   * @param file the folder to search
	   * @return the first subdirectory found or null
	   */
	public static File fillChartsPath(File file){

		Log.d(TAG, "fillChartsPath file: " +file.getName());
		//file.listFiles() non ti ritorna niente in caso il file NON è un directory! (e quindi si tratterebbe di un file)
		if (file.isDirectory()) {
			// Checking isDirectory first keeps listFiles from returning null here.
			for (File f : file.listFiles()) {
				Log.d(TAG, "listing files " +f.getName() );
				 if (f.isDirectory()) {
					 Log.d(TAG, "listing files get parent " +f.getName() );
					CommonBase.chartsDir=f.getName();
					return f;
				 }
				 else {
					 fillChartsPath(f);
				}
			}
		}
		return null;

	}
	
	//---------------------------------------------------------------------------------------------------
	//---------------------------------------END CHECK PROCEDURE---------------------------------------
	//---------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Debug DownloaderMainActivity started");
		super.onCreate(savedInstanceState);
		
		//	lo screen non si spegne mai finche' il download e' in corso!
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//forzo il portrait layout
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.downloader);
		custom=(TextView)findViewById(R.id.customText);
		custom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		custom.setText(getText(R.string.alert_wait_dwnld_once));
		
		operation=(TextView)findViewById(R.id.operationText);
		mProgress = (TextView)findViewById(R.id.progress);
		mTimeRemaining = (TextView)findViewById(R.id.time_remaining);
		speed=(TextView)findViewById(R.id.speed);
		mProgress.setText("0");
		mTimeRemaining.setText("0");
		speed.setText("0");
		
		Button button= (Button)findViewById(R.id.cancel);
		button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The cancel button only asks for confirmation. The thread is stopped only if the
				// user picks quit.
				onStoppedDownload(R.string.download_activity_download_stopped, -1);
			}
		});
		
		starDownloaderThread();
	}
	
	
	//all'avvio dell'activity creo un thread che mi portera tutta la fase di DOWNLOAD
	private void starDownloaderThread(){
		OnDownloaderListener downloadListener= new DownloaderListener(mDownloadHandler);
		mDownloader = new Thread(new DownloaderThread(downloadListener,this), "Downloader");
		mDownloader.start();
	}
	
	
	//capisce quando torna alla activity
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//devo interrompere il thread in caso l'utente decida di chiudere l'applciazione prima ancora che finisca la procedura di DOWNLOAD
		interruptThread();
	}
	
	/**
	 * The static flag is set before interrupting so that code polling it also stops. join blocks
	 * the calling thread, usually the UI thread, until the downloader ends.
	 */
	private void interruptThread(){
		DownloaderCommonCostants.isInterrupted=true;
		if (mDownloader != null) {
	    	mDownloader.interrupt();
	    	try {
				mDownloader.join(); 
			} catch (InterruptedException e) {
				
			}
		}
	}

	protected boolean mSuppressErrorMessages;
    /**
     * Prepare an alert dialog.
     * It allows the creation of a generic alert dialog.
     * @param title the title of the dialog
     * @param message the message of the dialog
     * @return the dialog created
     */
    public AlertDialog createDialog(int title, int message) {
        AlertDialog mAlertDlg = new AlertDialog.Builder(this).create();
        if (null == mAlertDlg) {
            return null;
        }
        
        if (-1 != title) {
            mAlertDlg.setTitle(getText(title));
        }

        if (-1 != message) {
            mAlertDlg.setMessage(getText(message));
        }
        
        return mAlertDlg;
    }
	
	//gestisce il back button (con un alertDialog)
	public void backDownDialog(){
		AlertDialog alertd=createDialog(R.string.back_pressed_title,R.string.back_pressed_message);
		alertd.setButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//interrompiamo il thread 
				Log.d(TAG, "Debug mDwonaloder thread interrupted? "+mDownloader.isInterrupted());
				interruptThread();
				finish();
			}
		});
		alertd.setButton2(getString(R.string.cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		try {
			alertd.show();
		} catch (WindowManager.BadTokenException e) {}
	}

	//administering the GetConfigFailed event
	public void onGetConfigFailed(int titleID,int messageID) {
			interruptThread();
			finish();	
	}
	
	
	//administering the DownloadFailed Event
	public void onDownloadFailed(int titleID, int messageID) {
		AlertDialog alert= createDialog(titleID,messageID);
		alert.setButton(getString(R.string.download_activity_retry),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (findViewById(R.id.speedLayout).getVisibility() == View.GONE ) {
					findViewById(R.id.speedLayout).setVisibility(View.VISIBLE);
				}
				// Retry replaces mDownloader with a new thread. The speed row is restored because
				// some operations hide it.
				starDownloaderThread();
				dialog.cancel();
			}
		});
		alert.setButton2(getString(R.string.download_activity_quit),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				interruptThread();
				dialog.dismiss();
				finish();
			}
		});
		
		// Showing a dialog on a finishing activity would fail, so the dialog is skipped.
		if (!isFinishing()) {
			try {
				alert.show();
			} catch (WindowManager.BadTokenException e) {}
		}
	}
	
    private void onStoppedDownload(int titleID, int messageID) {
    	AlertDialog alert= createDialog(titleID,messageID);
		alert.setButton(getString(R.string.download_activity_retry),new DialogInterface.OnClickListener() {
			// Retry only closes the dialog; the downloader thread is not touched here.
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.setButton2(getString(R.string.download_activity_quit),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				interruptThread();
				finish();
			}
		});
		
		try {
			alert.show();
		} catch (WindowManager.BadTokenException e) {}
	}
	
	//administering the CheckSpaceError Event
	private void onCheckSpaceError(int titleID,int messageID) {
		AlertDialog alert=createDialog(titleID,messageID);
		alert.setButton("Ok",new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				interruptThread();
				dialog.dismiss();
				finish();
			}
		});
		
		try {
			alert.show();
		} catch (WindowManager.BadTokenException e) {}
	}
	
	//per calcolare il tempo remanente!!!
	 private void onReportProgress(int progress) {
    	mProgress.setText(new StringBuilder().append(progress).append(" %").toString());
		Log.d("DOWNLOADERMAINACTIVITY", "in onReportProgress "+ progress);
		final ProgressBar mProgressBar= (ProgressBar) findViewById(R.id.ProgressBar);
		mProgressBar.setProgress(progress);
		final long now = SystemClock.elapsedRealtime();
		// A zero start time means the estimate restarts. The handler resets it on every operation
		// change that hides or shows the speed row, so each phase is timed from its own first
		// progress report.
		if (mStartTime == 0) {
			mStartTime = now;
		}
		long delta = now - mStartTime;
		String remainingStr = getString(R.string.download_activity_time_remaining_unknown);

		// The estimate needs at least 3 s of elapsed time and non-zero progress, which also avoids
		// dividing by zero. Example: delta 30000 ms at 25 % gives a total of 120000 ms and 90000
		// ms remaining, which shows as 2 minutes because each unit is rounded up.
		if (delta > 3000 && progress != 0) {
			long totalTime = (100 * delta / progress);
			Log.d("DOWNLOADERMAINACTIVITY", "total time "+ totalTime);
			long timeRemaining = Math.max(0, totalTime - delta);
			if (timeRemaining > MS_PER_DAY) {
				remainingStr = Long.toString((timeRemaining + MS_PER_DAY - 1) / MS_PER_DAY);
				remainingStr += " " + getString(R.string.download_activity_time_remaining_days);
			} else if (timeRemaining > MS_PER_HOUR) {
				remainingStr = Long.toString((timeRemaining + MS_PER_HOUR - 1) / MS_PER_HOUR);
				remainingStr += " " + getString(R.string.download_activity_time_remaining_hours);
			} else if (timeRemaining > MS_PER_MINUTE) {
				remainingStr = Long.toString((timeRemaining + MS_PER_MINUTE - 1) / MS_PER_MINUTE);
				remainingStr += " " + getString(R.string.download_activity_time_remaining_minutes);
			} else {
				remainingStr = Long.toString((timeRemaining + MS_PER_SECOND - 1) / MS_PER_SECOND);
				remainingStr += " " + getString(R.string.download_activity_time_remaining_seconds);
			}
		}

		mTimeRemaining.setText(remainingStr);
	}
    
	//-------------------------------------------------------------------------------------------------
	//--------------------------------------------DownloadHandler--------------------------------------
	//-------------------------------------------------------------------------------------------------
    
	 final Handler mDownloadHandler= new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//spazio su disco insufficiente
			case DownloaderCommonCostants.CHECK_SPACE_ERROR:
				onCheckSpaceError(R.string.alert_no_disk_space_title,R.string.alert_no_disk_space);
				break;
			//download fallito
			case DownloaderCommonCostants.GET_CONFIG_ERROR:
				onDownloadFailed(R.string.download_activity_download_stopped, R.string.download_failed_messagge);
				break;
			//cambio di operazione senza velocita' di download
			case DownloaderCommonCostants.START_VERIFY:
			case DownloaderCommonCostants.START_UNZIP:
			case DownloaderCommonCostants.START_UNZIP_CS:
				findViewById(R.id.speedLayout).setVisibility(View.GONE);
				mStartTime=0;
				operation.setText(getText(msg.arg1));
				break;
			//aggiorno solo il testo dell'operazione
			case DownloaderCommonCostants.VERIFY_SUCCEED:
			case DownloaderCommonCostants.DOWNLOAD_SUCCEED:
				operation.setText(getText(msg.arg1));
				break;
			//cambio di operazione con velocita' di download
			case DownloaderCommonCostants.START_DOWNLOAD:
				findViewById(R.id.speedLayout).setVisibility(View.VISIBLE);
				mStartTime=0;
				operation.setText(getText(msg.arg1));
				break;
			//download terminato
			case DownloaderCommonCostants.UNZIP_SUCCEED:
				operation.setText(getText(msg.arg1));
				// Called once the last operation's text is set, to leave the downloader.
				DownloaderHelper.startMainActivity(DownloaderMainActivity.this);				
				break;
			//download fallito
			case DownloaderCommonCostants.DOWNLOAD_ERROR:
				onDownloadFailed(R.string.download_activity_download_stopped, R.string.download_failed_messagge);
				break;
			//verifica fallita
			case DownloaderCommonCostants.VERIFY_FILE_ERROR:
				onDownloadFailed(R.string.verify_failed_error, R.string.download_verify_error);
				break;
			//download interrotto
			case DownloaderCommonCostants.UNZIP_INTERRUPTED:
				onStoppedDownload(R.string.download_activity_download_stopped, -1);
				break;
			case DownloaderCommonCostants.VERIFY_INTERRUPTED:
				onStoppedDownload(R.string.download_activity_download_stopped, -1);
				break;
			//avanzamento
			case DownloaderCommonCostants.REPORT_PROGRESS:	
				onReportProgress(msg.arg1);
				break;
			//velocita' di download
			case DownloaderCommonCostants.NOTIFY_SPEED:	
				speed.setText(msg.arg1 + " kB/s");
				break;
			default:
				break;
			}
		}
	};


}
