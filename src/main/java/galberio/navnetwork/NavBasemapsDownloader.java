package galberio.navnetwork;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.talbenor.utils.ioperations.StreamUtils;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.resources.R;
import it.brinotor.utils.FileUtils;
import it.brinotor.utils.Mutex;
import it.brinotor.utils.StringRef;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import galberio.NativeObject;
import galberio.navinterface.NavContext;

/**
 * Java side of the native basemaps module. The native code calls back into the package-private
 * basemapsModule* methods, so their names and signatures must stay as they are. init runs in the
 * constructor because every other native call needs it.
 */
public class NavBasemapsDownloader extends NativeObject {
	private static final String TAG = "NavBasemapsDownloader";

	public static final String PREFS_BASEMAP_VERSION = "basemap_version";

    public static final String BASEMAP_ASSET = "basemap/basemaps.zip";
    public static final String RPD_ASSET     = "basemap/RPDs.zip";
	
	public enum userType { BASIC_USER, PREMIUM_USER }
	public enum Status   { IDLE, DOWNLOADING, INSTALLING, UNINSTALLING }

	private  volatile Status   status;
	private  userType         	  mUserType;

	public Semaphore getNavBasemapDownloaderMutex() {
		return mNavBasemapDownloaderMutex;
	}

	/**
	 * Serializes basemapsModuleDidReceiveInstallUpdateWithPath. It is handed out as a Semaphore so
	 * other code can hold it and keep basemap files from being swapped underneath it.
	 */
	private Mutex  mNavBasemapDownloaderMutex	 = new Mutex("basemaps");
	/**
	 * Pending install count. It goes up once for each basemap that basemapsModuleIsBasemapEmbedded
	 * reports as not embedded, and down once per install callback. basemapInstalled fires only
	 * when it is back at 0: with three non-embedded basemaps, the third install callback brings 3
	 * down to 0.
	 */
	private int mBasemapInstalledCount          = 0;

	private boolean   basemapDownloadRunning = false;
	public  boolean isBasemapDownloadRunning()      { return basemapDownloadRunning; }
	
	private onDownloadBasemapListener mDownloadBaseMapListener   = null;
	public void setmDownloadBaseMapListener(onDownloadBasemapListener mDownloadBaseMapListener) {
		this.mDownloadBaseMapListener = mDownloadBaseMapListener;
	}
	
	private boolean mConfigured = false;
	
	private boolean mModuleBusyFlag = false;
	
	private HashMap<String,String> mEmbeddedDictionary = new HashMap<String,String>();
	String             mEmbeddedBasemapPath;
	String 		       mBasemapsInstallationPath;
	
	/**
	 * A set, so a region requested several times is downloaded once.
	 */
	private HashSet<String> mDownloadedRegions                     = new HashSet<String>();
	
	private Context mAppContext = null;

	/*
		Description: binds this object to the native module, it must be called before any other method.
		downloader: (INPUT), the java object receiving the callbacks
		context: (INPUT), the native context
		returns: no return values.
	*/
	private native void init(NavBasemapsDownloader downloader, NavContext context);
	
	/*
		Description: free all the native resources.
			It does not take any input parameters and has no return values.
	*/
	@Override
    protected native void free();

	/*
		Description: the request parameters must me set in order to download basemaps chart.
		bundleName: (INPUT), the application name
		bundleVersion: (INPUT), the application version
		appToken: (INPUT), the application token
		downloadPath: (INPUT) the folder path where all data will be stored
		installationPath: (INPUT), the path where the basemaps are installed
		appGroup: (INPUT), the client application
		serverAddress: (INPUT), (OPTIONAL), an array containing the server addresses of the store from which torqueGM obtains data
		returns: 0 if no error otherwise the error code.
	*/
	private native int Configure(String bundleName, String bundleVersion, String appToken, String downloadPath, String installationPath, int appGroup, String[] serverAddress);
	
	/*
		Description: launch basemaps download process for given regions.
		regionCodes: (INPUT), an array of strings representing the region codes.
		returns: true if operation succesfully started otherwise false.
	*/
	private native boolean downloadBasemapsForRegions(String[] regionCodes);

	private native void setUserMode(int userMode);
	
	public NavBasemapsDownloader(Context appContext, NavContext context, onDownloadBasemapListener listener) {
		init(this, context);

		mAppContext = appContext;
		mDownloadBaseMapListener = listener;
	}
	
	public int configureWithRequestParameters(String bundleName, String bundleVersion, String appToken, String downloadPath, String installationPath, int appGroup, String[] serverAddress)
	{
		// Stored even when Configure fails. File paths are built by appending names to it, so it
		// must end with a separator.
		mBasemapsInstallationPath = installationPath;
		int retCode = Configure(bundleName, bundleVersion, appToken, downloadPath, installationPath, appGroup, serverAddress);
		if (retCode == 0)
			mConfigured = true;
		
		return retCode;
	}

    public boolean isConfigured() {
        return mConfigured;
    }

	/**
	 * Only records the regions; nothing is fetched until RefreshDownloadedRegions.
	 */
	public void DownloadBasemapsForRegions(Vector<String> regionCodes)
	{
        int numRegions = regionCodes.size();

		for (int i=0; i<numRegions; i++)
			mDownloadedRegions.add(regionCodes.get(i));
		
		return;
	}
	
	public void DownloadBasemapsForRegions(String[] regionCodes)
	{
		Log.i("NavBasemapsDownloader", "Downloading basemaps " + regionCodes);
		for (int i=0; i<regionCodes.length; i++)
			mDownloadedRegions.add(regionCodes[i]);
		
		return;
	}

    public boolean RefreshDownloadedRegions()
    {
        // Cleared by the error callback or the install callback, not by the return value below.
        basemapDownloadRunning = true;
        Iterator<String> iter = mDownloadedRegions.iterator();

        // Every recorded region is requested again on each call, in set iteration order; an empty
        // set sends an empty array.
        String[] regionCodesArray = new String[mDownloadedRegions.size()];

        Vector<String> regionCodes = new Vector<String>();
        int i = 0;
        while (iter.hasNext()) {
            String regionCode = iter.next();
            regionCodes.add(regionCode);
            regionCodesArray[i++] = regionCode;
        }

        return downloadBasemapsForRegions(regionCodesArray);
    }

	void addEmbeddedBasemapWithFileName(String basemapFileName, String inDateTime) {
		mEmbeddedDictionary.put(basemapFileName, inDateTime);
	}

	/**
	 * Returns true when the folder was absent to begin with, or when it is gone after deletion.
	 */
	public static boolean deleteBasemapDir() {
        File basemapFolder = new File(ApplicationCommonPaths.basemap);
        boolean deleted = true;
        if (basemapFolder.exists()) {
            if (basemapFolder.isFile()) {
                basemapFolder.delete();
            } else {
                FileUtils.deleteDirectory(basemapFolder);
            }
            if (basemapFolder.exists()) {
                deleted = false;
            }
        }
        return deleted;
    }

    public static boolean checkBasemapDir(boolean create) {
        File basemapFolder = new File(ApplicationCommonPaths.basemap);
        boolean result;
        if (basemapFolder.exists()) {
            result = true;
        } else if (create) {
            basemapFolder.mkdirs();
            result = basemapFolder.exists();
        } else {
            result = false;
        }
        return result;
    }

    public void installBasemaps(Context context) throws IOException
    {
        initBasemaps(context, false);
    }

    /**
     * Extracts BASEMAP_ASSET into the basemap folder. Without recovery the folder is wiped and
     * every entry rewritten. With recovery existing files are kept and only missing ones, or ones
     * whose length differs from the entry size, are rewritten; an unreadable file aborts with
     * IOException. Returns whether any file was written.
     */
    private static boolean initBasemaps(Context context, boolean recovery) throws IOException {
        File basemapFolder = new File(ApplicationCommonPaths.basemap);

        if (!recovery && !deleteBasemapDir()) {
            throw new IOException("Basemap dir cannot be deleted");
        }

        if (!checkBasemapDir(true)) {
            throw new IOException("Basemap dir cannot be created");
        }

        InputStream zipStream = context.getAssets().open(BASEMAP_ASSET);
        ZipInputStream zis    = new ZipInputStream(zipStream);
        boolean        modified = false;

        try {
            ZipEntry zentry;
            while ((zentry = zis.getNextEntry()) != null) {
                String zentryName = zentry.getName();
                File entry = new File(basemapFolder, zentryName);

                if (recovery) {
                    Log.d(TAG, "Consistency check for " + zentryName);
                    if (!entry.exists()) {
                        Log.d(TAG, "Recovering missing file " + zentryName);
                        StreamUtils.copy(zis, entry);
                        modified = true;
                    } else if (!entry.canRead()) {
                        throw new IOException("Cannot read" + entry.getAbsolutePath());
                    } else if (entry.length() != zentry.getSize()) {
                        Log.d(TAG, "Recovering corrupted file " + zentryName);
                        StreamUtils.copy(zis, entry);
                        modified = true;
                    }
                } else {
                    Log.d(TAG, "Installing basemap file "+zentryName);
                    StreamUtils.copy(zis, entry);
                    modified = true;
                }
            }
        } finally {
            StreamUtils.close(zis);
        }
        return modified;
    }

	/**
	 * Must read the same preferences file and key that setBasemapVersion writes.
	 */
	protected String getBasemapVersion() {
		SharedPreferences prefs = mAppContext.getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", Context.MODE_PRIVATE);
		return prefs.getString(PREFS_BASEMAP_VERSION, null);
	}

	public void setBasemapVersion(String version) {
		SharedPreferences settings = mAppContext.getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", Context.MODE_PRIVATE);
		settings.edit().putString(PREFS_BASEMAP_VERSION, version).commit();
	}

    /**
     * True only when the stored version equals the current app version, so after an app update
     * basemaps count as not installed.
     */
    public boolean areBasemapsInstalled() {
        boolean ret = false;

        String versionBM = getBasemapVersion();
        String currentVersion = BrinotorApplication.getSimpleAppVersion();

        if (versionBM == null) {
            ret = false;
        } else if (versionBM.equals(currentVersion)) {
            ret = true;
        }

        return ret;
    }

	/**
	 * The basemap folder must exist, since listFiles gives null otherwise. Every file name ending
	 * in nv2 is registered under its name minus the last four characters, e.g. "area.nv2" becomes
	 * "area", all with the same fixed timestamp.
	 */
	public void addBasemaps() { 
		mEmbeddedBasemapPath  = ApplicationCommonPaths.basemap;
		File embeddedBasemapFolder = new File(mEmbeddedBasemapPath);
		String fileNameWithExtension = "";
		String fileName              = "";
		String fakeDate              = "2013-12-10T00:01:01Z";
		
		for(File f : embeddedBasemapFolder.listFiles()){
			fileNameWithExtension = f.getName();
			if(fileNameWithExtension.endsWith("nv2")){
				
				fileName = fileNameWithExtension.substring(0, fileNameWithExtension.length() - 4); // without extension
				Log.i(TAG, "Found basemap: " + fileName);

				addEmbeddedBasemapWithFileName(fileName, fakeDate);
				
			}
		}
	}

	/**
	 * Copies the raw proto and plani resources; plani goes both to the plani folder and to the
	 * basemap folder. With force every copy is overwritten, otherwise only missing files are
	 * written. Returns true only if all three files exist afterwards.
	 */
	public boolean copyRawProtoPlani(Context context, boolean force) throws IOException {
        File dstBasemap = new File(ApplicationCommonPaths.basemap);
        File dstPlani = new File(ApplicationCommonPaths.plani);
        File proto = new File(dstBasemap, "proto.ck");
        File plani = new File(dstPlani, "plani.nv2");
        File planiBasemap = new File(dstBasemap, "plani.nv2");

        Resources res = context.getResources();

        if (force || !proto.exists()) {
            InputStream in = res.openRawResource(R.raw.proto);
            try {
                StreamUtils.copy(in, proto);
            } finally {
                StreamUtils.close(in);
            }
        }

        if (force || !plani.exists()) {
            InputStream in = res.openRawResource(R.raw.plani);
            try {
                StreamUtils.copy(in, plani);
            } finally {
                StreamUtils.close(in);
            }
        }

        if (force || !planiBasemap.exists()) {
            InputStream in = res.openRawResource(R.raw.plani);
            try {
                StreamUtils.copy(in, planiBasemap);
            } finally {
                StreamUtils.close(in);
            }
        }

        return proto.exists() && plani.exists() && planiBasemap.exists();
	}
	
	/*
		Description: a callback method. It provides the download progress.
		reqID: (INPUT) the request id of current download.
		downloadedBytes: (INPUT) the current downloaded bytes (from the start).
		totBytes: (INPUT) the total bytes to download.
		returns: no return values.
	*/
	void basemapsModuleDidReceiveProgressUpdateWithReqID(int reqID, int downloadedBytes, int totBytes)
	{
		if (mDownloadBaseMapListener != null)
			mDownloadBaseMapListener.basemapsModuleDidReceiveProgressUpdateWithReqID(reqID, downloadedBytes, totBytes);
	}
	
	/*
		Description: a callback method. It reports the status of a download operation.
		reqID: (INPUT) the request id of the download operation.
		status: (INPUT) the download status
		returns: no return values.
	*/
	void basemapsModuleDidReceiveStatusUpdateWithReqID(int reqID, int status)
	{
		if (mDownloadBaseMapListener != null)
			mDownloadBaseMapListener.basemapsModuleDidReceiveStatusUpdateWithReqID(reqID, status);
	}
	
	/*
		Description: a callback method. It is called when some error occurs during download.
		reqID: (INPUT) the request id of the download operation.
		errorMask: (INPUT) the error mask.
		returns: no return values.
	*/
	void basemapsModuleDidReceiveErrorUpdateWithReqID(int reqID, int errorMask)
	{
		// An error ends the download, so the running flag is cleared before notifying.
		basemapDownloadRunning = false;
		if (mDownloadBaseMapListener != null)
			mDownloadBaseMapListener.basemapsModuleDidReceiveErrorUpdateWithReqID(reqID, errorMask);
	}
	
	/*
		Description: this callback function returns the full path of the embedded basemap, if any.
		zipFileName: (INPUT) the basemap file name.
		outPath: (OUTPUT) the path of the embedded basemap.
		outDateTime: (OUTPUT) the date of the embedded basemap in format "yyyy-mm-ddThh:mm:ssZ".
		returns: true if the basemap is embedded otherwise false.
	*/
	boolean basemapsModuleIsBasemapEmbedded(String zipFileName, StringRef outPath, StringRef outDateTime)
	{
		// Tells the native module whether a basemap ships with the app. Each basemap not found, or
		// every one when addBasemaps has not run, adds one to mBasemapInstalledCount.
		boolean result = false;
		
		if(mEmbeddedBasemapPath  != null && mEmbeddedDictionary != null){

            // The key is the name up to its last dot, so "area.zip" matches the "area" entry added
            // by addBasemaps. The name must contain a dot, since lastIndexOf returning -1 makes
            // substring throw.
            String embBase = zipFileName.substring(0, zipFileName.lastIndexOf('.'));

			String dateTime = mEmbeddedDictionary.get(embBase);

			if (dateTime != null) {
				
				outDateTime.string = dateTime;
				// The zip name, not the nv2 name, is appended directly to the folder path, which
				// therefore must end with a separator.
				outPath.string     = mEmbeddedBasemapPath + zipFileName;	

				Log.i(TAG, "basemapsModuleIsBasemapEmbedded " + zipFileName + " YES, with date " + dateTime);

				result = true;
			}
			else {
				Log.i(TAG, "basemapsModuleIsBasemapEmbedded " + zipFileName + " NO");
				mBasemapInstalledCount++;
			}
		}
		else {
			mBasemapInstalledCount++;
		}
		
		return result;
	}

	/**
	 * Installs the files the native module unpacked into filesFolder (names are appended to it, so
	 * it must end with a separator). Returns false for installStatus 1 or 2, a missing
	 * installation path, or a rolled-back install; true on success and also when an exception is
	 * thrown. The busy flag is set before waiting on the mutex and cleared in finally.
	 */
	boolean basemapsModuleDidReceiveInstallUpdateWithPath(String filesFolder, int installStatus)
	{
		basemapDownloadRunning = false;
		mModuleBusyFlag = true;
		try {
			mNavBasemapDownloaderMutex.acquire();
			
			// Counted down before the status checks, so failed or skipped installs still count
			// toward basemapInstalled.
			mBasemapInstalledCount--;
		
			if (installStatus == 1) 
				return false;
				
			if (mBasemapsInstallationPath == null)
				return false;
				
			if (installStatus == 2) 
				return false;
			
			// move the basemaps from filesFolder to mBasemapsInstallationPath, backing up the older ones.
			
			File basemapsInstallationFolder = new File(mBasemapsInstallationPath);
			if (!basemapsInstallationFolder.exists()) {
				// create new folder
				FileUtils.createDir(basemapsInstallationFolder);
			}
		
			// first create temp dir.
			String tempFolderPath =  mBasemapsInstallationPath + "temp/";
			File tempFolder      = new File(tempFolderPath);
			// Backups from an earlier call are discarded, so temp only ever holds this call's
			// backups.
			if (tempFolder.exists()) {
				// delete folder
				FileUtils.deleteDirectory(tempFolder);
			}
			
			FileUtils.createDir(tempFolder);
			
			Vector<String> installedFiles = new Vector<String>();
			Vector<String> removedFiles   = new Vector<String>();
			
			File[] basemapFilesList = new File(filesFolder).listFiles();
			boolean errorOccourred = false;
			
			// First pass: every nv2 that will overwrite an existing file is removed from the chart
			// manager before its file is moved, and remembered so a rollback can add it back.
			for(File basemapFile : basemapFilesList)
			{
				String destinationPath = mBasemapsInstallationPath + basemapFile.getName();
				
				if (basemapFile.getName().endsWith("nv2")) {
					
					File embeddedBasemap = new File(destinationPath);
					if (embeddedBasemap.exists()) {
						// remove the basemap that has to be replaced from the brinotor module.
						BrinotorApplication.getAppConfig().getNavManager().navRemoveChart(basemapFile.getName());
						removedFiles.add(destinationPath);
					}
				}
			}
			
			// Second pass: each existing destination is moved into temp before the new file is
			// renamed over it, so a failed rename can restore the old set.
			for(File basemapFile : basemapFilesList)
			{
				String basemapFilePath      = filesFolder + basemapFile.getName();
				String destinationPath      = mBasemapsInstallationPath + basemapFile.getName();
				String tempFilePath         = tempFolderPath + basemapFile.getName();
				
				// from file
				File sourceFile = new File(basemapFilePath);
				// the destination path
				File destinationFile = new File(destinationPath);
				// the temp file
				File tempFile = new File(tempFilePath);
				
				// first back up in temporary folder.
				if (destinationFile.exists()) {
					destinationFile.renameTo(tempFile);
				}
				
				// now replace it.
				boolean res = sourceFile.renameTo(destinationFile);
				
				if (res)
				{	
					// ok, the file was replaced with success
					// add this file to installed files
					installedFiles.add(destinationPath);
				}
				else 
				{
					// something went wrong, now roll back all files
					
					// first delete from installed folder (destination folder) all installed files.
					for (String fileToRemove : installedFiles) {	
						File file = new File(fileToRemove);
						file.delete();
					}
					
					// now move from TEMP folder to destination folder (the original one, suppose to be empty).
					for (File fileToRestore : tempFolder.listFiles()) {
						File restoreDest = new File(mBasemapsInstallationPath + fileToRestore.getName());
						
						fileToRestore.renameTo(restoreDest);
					}
					
					// now add to module all removed basemaps.
					for (String removedFile : removedFiles) {
						BrinotorApplication.getAppConfig().getNavManager().navAddChart(removedFile);
					}
					
					errorOccourred = true;
					break;
				}
					
			}
			
			// everything is ok? add .nv2 to module
			if (!errorOccourred)
			{
				// Charts are added only after every file is in place, and only nv2 files become
				// charts.
				for (String basemapFilePath : installedFiles) {
					if (basemapFilePath.endsWith("nv2")) {
						// add to module
						File basemapFile = new File(basemapFilePath);
						BrinotorApplication.getAppConfig().getNavManager().navAddChart(basemapFile.getAbsolutePath());
					}
				}
				
				// Only the last pending install notifies the listener.
				if (mBasemapInstalledCount == 0)
				{
					if (mDownloadBaseMapListener != null) {
						mDownloadBaseMapListener.basemapInstalled();
					}
				}
			}
			else
				return false;
		}
		catch (Exception e) {
			return true;
		}
		finally {

			mNavBasemapDownloaderMutex.release();
			
			mModuleBusyFlag = false;
		}
		return true;
	}

    public interface onDownloadBasemapListener {
		void basemapInstalled();
		
		void basemapsModuleDidReceiveProgressUpdateWithReqID(int reqID, int downloadedBytes, int totBytes);
		
		void basemapsModuleDidReceiveStatusUpdateWithReqID(int requestID, int status);
		
		void basemapsModuleDidReceiveErrorUpdateWithReqID(int requestID, int lastError);		
	}

	/**
	 * True only while an install callback is running.
	 */
	public boolean isModuleBusy() {
		return mModuleBusyFlag;
        }
    
   public Status getStatus() {
		return status;
	}

}
