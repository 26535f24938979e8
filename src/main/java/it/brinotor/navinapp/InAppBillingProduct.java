/*
 * Holds one in-app store product as plain state, filled by the full constructor or by the no-arg
 * constructor plus setters. It also answers a few derived questions from that state. Some fields
 * have no setter, so only the full constructor sets them: the region code, the expiry flag, the
 * expiry date and the product type. The derived checks compare the product type with
 * NavInAppDefines.INAPP_PRODUCT_TYPE, match suffixes of the store ID, compare region codes and
 * turn the expiry string into a locale date.
 */
package it.brinotor.navinapp;

import android.content.Context;
import android.text.format.Time;
import android.util.TimeFormatException;

import it.brinotor.resources.R;

import java.util.Date;
import java.util.Vector;

public class InAppBillingProduct {

	/**
	 * The vectors are stored and returned by reference, so changes a caller makes through a getter
	 * show up in this product.
	 */
	private Vector<String> mNeeds_Product_Vector = null;
	private Vector<String> mScreenshot_Urls_Vector = null;
	private String mProduct_Name = null;
	private String mStore_ID = null;
	private String mRegion_Code = null;
	private String mIcon_Url = null;
	private String mVideo_Url;

	private int mInApp_Product_Type = 0;
	private int mLast_Modified_By = 0;
	private String mDescription = null;
	private int mBrinotor_Product_Id = 0;
	private String mExpired_At = null;
	private int mRemaining_Duration = 0;
	private int mDuration = 0;
	private int mPriority = 0;
	private boolean mExpired = false;
	private boolean mIs_Purchasable = false;
	private boolean mBought = false;
	private boolean mIsLocked = false;
	private boolean mShowableFlag = false;
	private boolean mGrayFlag = false;
	/**
	 * Starts as an empty string, not null, so getmPrice returns "" until setmPrice is called.
	 */
	private String mPrice = "";
	private String mProductInternalType = null;
	private String mIcon_Local_Path = null;
	private boolean mGooglePlayBought = false;
	private boolean mIsAnOldBundle = false;
	/**
	 * Stays -1 until setPosition is called; nothing else in this class changes it.
	 */
	private int mPosition = -1;
	private boolean mIsFake = false;

	/**
	 * Leaves every field at its default. The region code has no setter, so isForRegion throws
	 * NullPointerException on an object built this way. isNavPlus and isChart do the same until
	 * setmStore_ID supplies a non-null ID.
	 */
	public InAppBillingProduct() {

	}

	/**
	 * Stores each argument as given, including the Vector references. Price, internal type, local
	 * icon path, the display flags and position keep their defaults.
	 */
	public InAppBillingProduct(Vector<String> Needs_Product_Vector,
			Vector<String> Screenshot_Urls_Vector, String Product_Name,
			String Store_ID, String Region_Code, String Icon_Url, String videoUrl,
			int InApp_Product_Type, int Last_Modified_By, String Description,
			int Brinotor_Product_Id, String Expired_At, int Remaining_Duration,
			int duration,
			int priority,
			boolean Expired,
			boolean Is_Purchasable,
			boolean Bought,
			boolean IsLocked) {

		mNeeds_Product_Vector = Needs_Product_Vector;
		mScreenshot_Urls_Vector = Screenshot_Urls_Vector;
		mProduct_Name = Product_Name;
		mStore_ID = Store_ID;
		mRegion_Code = Region_Code;
		mIcon_Url = Icon_Url;
		mVideo_Url = videoUrl;		
		mInApp_Product_Type = InApp_Product_Type;
		mLast_Modified_By = Last_Modified_By;
		mDescription = Description;
		mBrinotor_Product_Id = Brinotor_Product_Id;
		mExpired_At = Expired_At;
		mRemaining_Duration = Remaining_Duration;
		mDuration = duration;
		mPriority = priority;
		mExpired = Expired;
		mIs_Purchasable = Is_Purchasable;
		mBought = Bought;
		mIsLocked = IsLocked;
	}

	public Vector<String> getmNeeds_Product_Vector() {
		return mNeeds_Product_Vector;
	}

	public Vector<String> getmScreenshot_Urls_Vector() {
		return mScreenshot_Urls_Vector;
	}

	public String getmProduct_Name() {
		return mProduct_Name;
	}
	
	public String getmStore_ID() {
		return mStore_ID;
	}
	
	public String getmRegion_Code() {
		return mRegion_Code;
	}

	public String getmIcon_Url() {
		return mIcon_Url;
	}

	public int getmInApp_Product_Type() {
		return mInApp_Product_Type;
	}

	public int getmLast_Modified_By() {
		return mLast_Modified_By;
	}

	public String getmDescription() {
		return mDescription;
	}

	public int getmBrinotor_Product_Id() {
		return mBrinotor_Product_Id;
	}

	public String getmExpired_At() {
		return mExpired_At;
	}

	public int getmRemaining_Duration() {
		return mRemaining_Duration;
	}
	
	public int getmDuration() {
		return mDuration;
	}
	
	public int getmPriority() {
		return mPriority;
	}

	public boolean ismExpired() {
		return mExpired;
	}

	public boolean ismIs_Purchasable() {
		return mIs_Purchasable;
	}
	
	public void setmIs_Purchasable(boolean mIs_Purchasable) {
		this.mIs_Purchasable = mIs_Purchasable;
	}

	public boolean ismBought() {
		return mBought;
	}
	
	public  boolean ismLocked() {
		return mIsLocked;
	}	
			
	public String getmVideo_Url() {
		return mVideo_Url;
	}

	public void setmBought(boolean mBought) {
		this.mBought = mBought;
	}
	
	public  boolean ismShowableFlag() {
		return mShowableFlag;
	}
	
	public  void setmShowableFlag(boolean showableFlag) {
		this.mShowableFlag = showableFlag;		
	}
	
	public  boolean ismGrayFlag() {
		return mGrayFlag;
	}
	
	public  void setmGrayFlag(boolean Grayflag) {
		this.mGrayFlag = Grayflag;		
	}
	
	public void setPosition(int position) {
		mPosition = position;
	}
	
	public int getPosition() {
		return mPosition;
	}
	
	public String getmPrice() {
		return mPrice;
	}
	
	public void setmPrice(String price) {
		mPrice = price;
	}

	public String getmProductInternalType() {
		return mProductInternalType;
	}
	
	public void setmProductInternalType(String productInternalType) {
		mProductInternalType = productInternalType;
	}
	
	public String getmIcon_Local_Path() {
		return mIcon_Local_Path;
	}
	
	public void setmIcon_Local_Path(String icon_local_path) {
		mIcon_Local_Path = icon_local_path;
	}

	public  boolean isGooglePlayBought() {
		return mGooglePlayBought;
	}
	
	public  void setGooglePlayBought(boolean GooglePlayBought) {
		this.mGooglePlayBought = GooglePlayBought;		
	}
	
	
	public  boolean isAnOldBundle() {
		return mIsAnOldBundle;
	}
	
	public  void setIsAnOldBundle(boolean IsAnOldBundle) {
		this.mIsAnOldBundle = IsAnOldBundle;		
	}
	
	public void setmStore_ID(String Store_ID)
	{
		mStore_ID = Store_ID;
	}
	
	public void setmProduct_Name(String Product_Name)
	{
		mProduct_Name = Product_Name;
	}
	
	public void setmBrinotor_Product_Id(int Brinotor_Product_Id)
	{
		mBrinotor_Product_Id = Brinotor_Product_Id;
	}
	
	public void setmIsLocked(boolean Locked)
	{
		mIsLocked = Locked;
	}
	
	public  boolean ismFake() {
		return mIsFake;
	}
	
	public void setmIsFake(boolean Fake)
	{
		mIsFake = Fake;
	}
	
	public void setmNeeds_Product_Vector(Vector<String> Needs_Product_Vector)
	{
		mNeeds_Product_Vector = Needs_Product_Vector;
	}
	
	public void setmDescription(String Description)
	{
		mDescription = Description;
	}
	
	public void setmScreenshot_Urls_Vector(Vector<String> Screnshoot_Urls_Vector)
	{
		mScreenshot_Urls_Vector = Screnshoot_Urls_Vector;
	}

	public void setmIcon_Url(String iconUrl) 
	{mIcon_Url = iconUrl;}
	
	public void setmVideo_Url(String videoUrl) 
	{mVideo_Url = videoUrl;}
	
	/**
	 * True only for type 2, the non-renewing subscription; every other type, including unknown
	 * (0), gives false.
	 */
	public boolean isConsumable(){
		return (getmInApp_Product_Type() == NavInAppDefines.INAPP_PRODUCT_TYPE.eINAPP_PRODUCT_TYPE_NON_RENEWING_SUBSCRIPTION);
	}
	
	public String provideFormattedExpiredDate(Context context){
		return formatServerDate(context, getmExpired_At());
	}
	
	/**
	 * Returns "NA" for a null or empty string, and also when Time.parse3339 throws
	 * TimeFormatException. Otherwise it turns the RFC 3339 text into epoch milliseconds and
	 * formats only the date, not the time of day, with the context's locale date format.
	 */
	private String formatServerDate(Context context , String dateProvidedFromServerStr){
		String dateStr = "NA";
		if(dateProvidedFromServerStr != null && dateProvidedFromServerStr.compareTo("") != 0){
			try {
				Time time = new Time();
				time.parse3339(dateProvidedFromServerStr);
				Date date=new Date(time.toMillis(false));
				java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(context);
				dateStr = df.format(date);
				
			} catch (TimeFormatException e) 
			{
				// unparsable date: keep "NA"
			}
		}
		return dateStr;
	}
	
	/**
	 * Returns a string resource ID, not text: iap_subscribed for non-renewing subscriptions and
	 * purchased for every other type.
	 */
	public int provideBoughtText(){
		return isConsumable() ? R.string.iap_subscribed : R.string.purchased; 
	}
	
	/**
	 * Case-sensitive suffix match: an ID ending in "npl2" matches, but one ending in "NPL2" does
	 * not. Throws NullPointerException if the store ID is null.
	 */
	public boolean isNavPlus(){
		return getmStore_ID().endsWith("npl2");
	}
	
	public boolean isChart(){
		return getmStore_ID().endsWith("chart");
	}
	
	/**
	 * Case-insensitive: "IT" matches a stored "it". A null argument gives false, while a null
	 * stored region code throws NullPointerException.
	 */
	public boolean isForRegion(String regionCode){
		return getmRegion_Code().equalsIgnoreCase(regionCode);
	}
	
	/**
	 * A non-renewing subscription passes once it has been bought or has expired, so an expired one
	 * that was never bought still passes. Any other type passes only when bought.
	 */
	public boolean isSatisfyingPrerequisite(){
		return (getmInApp_Product_Type() == NavInAppDefines.INAPP_PRODUCT_TYPE.eINAPP_PRODUCT_TYPE_NON_RENEWING_SUBSCRIPTION) ? ismBought() || ismExpired():
			ismBought();
	}
	
}
