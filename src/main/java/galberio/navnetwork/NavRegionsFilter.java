/*
 * Wraps a native region-filter object. The constructor binds it to a navigation context, and
 * configureWithRequestParameters passes bundle data, language, token and a regions path to native
 * Configure, recording success. Add, remove and query calls then work on numbered region sets.
 * installRPD unpacks region data shipped in the app assets onto the device. The native side calls
 * back into the package-private regionsModule methods, and regionsModuleIsEmbedded builds its
 * answer from the path stored during configuration, so configuration must come first for that path
 * to be set.
 */
package galberio.navnetwork;

import android.content.Context;
import android.util.Log;

import com.talbenor.utils.ioperations.StreamUtils;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.utils.MercatorPoint;
import it.brinotor.utils.MercatorRect;
import it.brinotor.utils.StringRef;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import galberio.NativeObject;
import galberio.navinterface.NavContext;

public class NavRegionsFilter extends NativeObject{

    private static final String TAG = NavRegionsFilter.class.getSimpleName();
    private Context mAppContext;
    /**
     * Integer identifiers for the region sets passed to the native calls; kRegionEmpty is 0 and
     * the others run from 1 to 4.
     */
    public static final class RegionFilterSet {
        public static final int kRegionAll      =  1;
        public static final int kRegionStandard =  2;
        public static final int kRegionBasic    =  3;
        public static final int kRegionPremium  =  4;
        public static final int kRegionEmpty    =  0;
    }

    /**
     * Bit flags combined into featuresMask; each uses its own bit, so they can be OR-ed together
     * and tested with isFeatureFiltered.
     */
    public static final class RegionFilterFeature {
        public static final int RF_Search = 0x1;
        public static final int RF_DownloadUpdates = 0x2;
        public static final int RF_QuickInfoAndDraw = 0x4;
    }

    public enum userType {
        BASIC_USER,
        PREMIUM_USER,
    }

    /**
     * File name for RPDs files asset
     */
    public static final String RPD_ASSET = "basemap/RPDs.zip";


    /**
     * Set by configureWithRequestParameters and used as the prefix of paths returned by
     * regionsModuleIsEmbedded; it is null until configuration runs.
     */
    String mEmbeddedRegionsPath;
    /**
     * Becomes true only when native Configure returns 0, and is never reset afterwards.
     */
    private boolean mConfigured = false;
    private userType mUserType;
    private HashMap<String,String> mEmbeddedDictionary = new HashMap<String,String>();
    private int featuresMask = 0;

    private native int Configure(String inBundleName, String inBundleVersion, String inLanguage, String inRegionsPath, String inAppToken, int regionsSet, String extraServerDomain);
    private native void init(NavRegionsFilter inRegionsFilter, NavContext inContext);
    private native void setUserMode(int isPremiumUser);
    private native boolean addRegion(String inRegionCode, int regionsSet);

    public native boolean setAppToken(String inNewToken);
    public native boolean isSet(int inRegionSet, String inRegionCode);
    public native boolean removeRegion(String inRegionCode, int regionsSet);
    public native Vector<String> getRegionListForPoint(MercatorPoint point, int regionsSet);
    public native Vector<String> getRegionListForRect(MercatorRect point, int regionsSet);
    public native boolean checkRectWithSet(MercatorRect point, int regionsSet);
    public native boolean doesRegionContainPoint(String regionCode, MercatorPoint point);
    public native MercatorPoint getCenterForRegion(String regionCode);
    public native boolean downloadRegions();

    @Override
    protected void free() {
    }

    public NavRegionsFilter(Context appContext, final NavContext context) {
        super();
        // The native object is initialised with this instance and the navigation context before
        // any other native call is made.
        init(this, context);
        mAppContext = appContext;
        // All three feature bits are set, so featuresMask starts at 0x7 and isFeatureFiltered
        // returns true for any combination of them.
        featuresMask = RegionFilterFeature.RF_Search | RegionFilterFeature.RF_DownloadUpdates | RegionFilterFeature.RF_QuickInfoAndDraw;
    }

    public boolean isConfigured() {
        return mConfigured;
    }

    /**
     * Copies the zipped region data from the assets into the rpd folder as RPDs.zip, then reopens
     * that copy and extracts every entry into tiles/Regions under the application path. IO
     * failures are logged and swallowed, and both streams are closed in finally either way.
     */
    public void installRPD(){
        File rpdFolder = new File(ApplicationCommonPaths.rpd);
        if (!rpdFolder.exists()) {
            // mkdir creates only the last directory, so its parent must already exist.
            rpdFolder.mkdir();
        }
        InputStream rpdStream = null;
        ZipInputStream zis = null;
        try {
            rpdStream = mAppContext.getAssets().open(RPD_ASSET);
            StreamUtils.copy(rpdStream, new File(rpdFolder, "RPDs.zip"));
            // This FileInputStream has no variable of its own; closing zis in finally also closes
            // it, because ZipInputStream.close closes the stream it wraps.
            InputStream rpdsZipStream = new FileInputStream(rpdFolder+"/RPDs.zip");
            zis = new ZipInputStream(rpdsZipStream);
            ZipEntry zentry;
            File erpdPath = new File(ApplicationCommonPaths.appPath + "/tiles/Regions/");
            if (!erpdPath.exists())
                erpdPath.mkdirs();

            while(true){
                zentry = zis.getNextEntry();
                if(zentry == null)
                    break;
                String zentryName = zentry.getName();
                // Each entry is written directly under tiles/Regions using its entry name; no
                // subdirectories are created for names that contain slashes.
                File entry = new File(ApplicationCommonPaths.appPath + "/tiles/Regions/",zentryName);
                Log.d(TAG,"Installing rpd file "+zentryName);
                // Reading from zis yields only the current entry's bytes, because ZipInputStream
                // reports end of stream at each entry boundary until getNextEntry is called.
                StreamUtils.copy(zis, entry);
            }

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("BrinotorApplicationLeonardoCheck", "IOEXCEPTION BrinotorApplicationLeonardoCheck -> copyRPDZipFileOnDevice");
        } finally {
            StreamUtils.close(rpdStream);
            StreamUtils.close(zis);
        }
    }

    /**
     * Stores the type and forwards it to native code as 0 for basic and 1 for premium; a null
     * argument is stored but nothing is sent.
     */
    public void setUserType(userType inUser){
        mUserType =inUser;
        if(inUser == userType.BASIC_USER)
            setUserMode(0);
        if(inUser == userType.PREMIUM_USER)
            setUserMode(1);
    }

    public userType getUserType(){
        return mUserType;
    }

    /**
     * True only when every bit of flagToCheck is also set in featuresMask. For example, with a
     * mask of 0x7, checking 0x5 gives 0x5 & 0x7 = 0x5, which returns true. A flag of 0 always
     * yields true.
     */
    boolean isFeatureFiltered(int flagToCheck) {
        int result = featuresMask & flagToCheck;
        if(result == flagToCheck)
            return true;
        else
            return false;
    }

    /**
     * Adds each code, in array order, to the same set. The boolean from each native addRegion is
     * discarded, so a failed entry does not stop the loop.
     */
    public void addRegions(String[] inRegionsToEnable, int inEnableForRegionSet) {
        int i =0;
        for (i = 0; i < inRegionsToEnable.length; i++){
            Log.i(TAG, "Add region " + inRegionsToEnable[i] + " to subset " + inEnableForRegionSet);
            addRegion(inRegionsToEnable[i], inEnableForRegionSet);
        }
    }

    /**
     * Single-region form that, unlike addRegions, returns the native result.
     */
    public boolean AddRegion(String inRegionCode, int inEnableForRegionSet) {
        Log.i(TAG, "Add region " + inRegionCode + " to subset " + inEnableForRegionSet);
        return addRegion(inRegionCode, inEnableForRegionSet);
    }

    public int configureWithRequestParameters(String inBundleName, String inBundleVersion, String inLanguage, String inAppToken, String destinationPath, int inRegionSetToUse, String extraServerDomain){
        int retValue;
        mEmbeddedRegionsPath = destinationPath;
        // The native call takes the path before the token, which is the reverse of this method's
        // parameter order.
        retValue = Configure(inBundleName, inBundleVersion, inLanguage, destinationPath, inAppToken, inRegionSetToUse, extraServerDomain);
        // A nonzero return leaves mConfigured unchanged, so an earlier success stays recorded.
        if(retValue == 0)
            mConfigured = true;

        return retValue;
    }

    public Vector<String> getRegionCodesForOldBundle(){
        Vector<String> regionsCodes = new Vector<>();

        // The receiver is a fixed literal that contains itself, so this first branch is taken and
        // the result is always the single code EU_001.
        if("it.brinotor.singleAppEurope".contains("it.brinotor.singleAppEurope")){
            regionsCodes.add("EU_001");
        }else if("it.brinotor.singleAppEurope".contains("it.brinotor.singleAppUsa")){
            regionsCodes.add("USHMP_001");
        }else if("it.brinotor.singleAppEurope".contains("it.brinotor.singleAppUsaCanada")){
            regionsCodes.add("USCHMP_001");
        }else if("it.brinotor.singleAppEurope".contains("it.brinotor.singleAppCaribSAmerica")){
            regionsCodes.add("CSAMERICA_001");
        }else if("it.brinotor.singleAppEurope".contains("it.brinotor.singleAppOceania")){
            regionsCodes.add("OCEANIA_001");
        }else if("it.brinotor.singleAppEurope".contains("it.brinotor.singleAppDenamarkGreenland")){
            regionsCodes.add("KMS_001");
        }else if("it.brinotor.singleAppEurope".contains("it.brinotor.singleAppAustralasiaAfrica")){
            regionsCodes.add("AFRICA_ASIA_001");
        }else if("it.brinotor.singleAppEurope".contains("it.brinotor.singleAppUKHolland")){
            regionsCodes.add("UKHO_001");
        }
        return regionsCodes;
    }

    /**
     * Enables the first code from getRegionCodesForOldBundle in the basic set, then logs whether
     * isSet reports it as present.
     */
    public void addRegionCodesForOldBundle() {
        Vector<String> regionsCodes = getRegionCodesForOldBundle();
        if (regionsCodes.isEmpty() == false) {
            AddRegion(regionsCodes.firstElement(), RegionFilterSet.kRegionBasic);
            Log.i(TAG, "Enabled product  for old bundle, regions " + regionsCodes.firstElement() + " is included " + isSet(RegionFilterSet.kRegionBasic, regionsCodes.firstElement()));
        }
    }


    /**
     * Native status callback that only logs the request id; inResponseStatus is not used.
     */
    void regionsModuleDidReceiveStatusUpdateWithReqID(int inReqID, int inResponseStatus){
        Log.i(TAG, "regionsModuleDidReceiveStatusUpdateWithReqID "+inReqID);
    }

    /**
     * Error callback; inErrorCode is neither logged nor stored.
     */
    void regionsModuleDidReceiveErrorUpdateWithReqID(int inReqID, int inErrorCode){
        Log.i(TAG, "regionsModuleDidReceiveErrorUpdateWithReqID "+inReqID);
    }

    /**
     * Reports every requested region file as embedded. The output path is mEmbeddedRegionsPath
     * joined directly to the relative path with no separator added, and the encode time is the
     * current moment in UTC.
     */
    boolean regionsModuleIsEmbedded(String inRPDRelativePath, StringRef outPathToRPD, StringRef outEncodeTime){
        Log.i(TAG, "regionsModuleIsEmbedded "+inRPDRelativePath);
        outPathToRPD.string = mEmbeddedRegionsPath+inRPDRelativePath;
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Without the UTC zone the formatter would use the device default zone, and the literal Z
        // suffix would then be wrong.
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        outEncodeTime.string = sf.format(new Date());
        return true;
    }

}
