/*
 * Fetches banners through a worker thread and shows each one as a modal pop-up. The constructor
 * reloads cookies, serialized as a LinkedList of StoreCookie, into a BasicCookieStore. startThread
 * hands that store to the worker together with a listener, and getBanner then asks the worker for
 * a banner. When the banner preference is on, the listener builds the dialog on the UI thread. The
 * dialog's buttons report back through the worker: more info sends a put request and then opens a
 * link, product page or in-app dialog, while cancel sends a delete request.
 */
package it.brinotor.localbanner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.resources.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBanner {

	/**
	 * Static, so every instance shares one flag. createDialog claims it with compareAndSet, and
	 * each dismissal path or failed show clears it, which keeps a second banner from opening over
	 * a visible one.
	 */
	private static AtomicBoolean isBannerShowing;

	private static final String TAG = GetBanner.class.getSimpleName();

	/**
	 * Preference key read in onBannerEvent: a stored int above 0, or no entry at all, means
	 * enabled; 0 or less turns banners off.
	 */
	public static final String BANNER_ENABLED = "GETBANNER_BANNER_ENABLED";

	private GetBannerThread mThread;

	private Context mContext;
	
	/**
	 * Filled by restoreCookieStore and passed to the worker in startThread, so only cookies
	 * restored before that call reach the worker.
	 */
	private BasicCookieStore mCookieStore;

	// incoming banner management
	private class LocalBannerListener implements LocalBannerListenerInterface {

		@Override
		public void onNoBannerEvent() {
			Log.i(TAG, "no banner event occurs");
		}

		@Override
		public void onBannerEvent(final JSONObject jsonBannerObject) {
			Log.i(TAG, "Incoming banner: " + jsonBannerObject);
			// quit clears mContext, so a banner arriving afterwards is only logged; the cast below
			// requires the context to be an Activity.
			if (mContext != null) {
				boolean enabled = mContext.getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe",
						Context.MODE_PRIVATE).getInt(BANNER_ENABLED, 1 /*enabled by default*/)  > 0 ? true :false;
				if(enabled ){
					((Activity) mContext).runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							createDialog(jsonBannerObject);
	
						}
					});
				}
			}
		}

	}

	public GetBanner(Context con) {

		mContext = con;

		// Each construction starts the shared flag again at false.
		isBannerShowing = new AtomicBoolean(false);

		// A false result means the file was missing or unreadable; cookies added before a read
		// failure stay in the store.
		if (!restoreCookieStore()&& mCookieStore == null) {

			mCookieStore = new BasicCookieStore();
		}

	}

	/**
	 * Must run before getBanner, delete or moreInfo, which do nothing while mThread is null; an
	 * existing thread object is reused.
	 */
	public void startThread() {
		if (mThread == null)
			mThread = new GetBannerThread(new LocalBannerListener(), mCookieStore);
		mThread.start();
		mThread.waitReady();

	}

	public void getBanner() {
		if (mThread != null)
			mThread.getRequest(null);
	}

	/**
	 * Passing null, as the no-argument overload does, requests a banner without a location.
	 */
	public void getBanner(Location l) {
		if (mThread != null)
			mThread.getRequest(l);
	}

	/**
	 * Logs every field of each stored cookie, prefixed with name.
	 */
	private void printInformation(String name) {
		Log.i(TAG, "printInformation: " + (mCookieStore == null));
		if (mCookieStore != null) {
			List<Cookie> cookies = mCookieStore.getCookies();
			for (int i = 0; i < cookies.size(); i++) {
				Log.i(TAG,

				name + "name " + cookies.get(i).getName());
				Log.i(TAG,

				name + "value " + cookies.get(i).getValue());
				Log.i(TAG, name + "Version " + cookies.get(i).getVersion());
				Log.i(TAG, name + "path " + cookies.get(i).getPath());
				Log.i(TAG, name + "Domain " + cookies.get(i).getDomain());
				Log.i(TAG,

				name + "exp " + cookies.get(i).getExpiryDate());
			}
		}
	}

	/**
	 * Cookies are added to the existing store rather than replacing it. Returns false when the
	 * file is missing, the stream header is bad, or the content can't be read or cast.
	 */
	public boolean restoreCookieStore() {
		if (mCookieStore == null) {
			mCookieStore = new BasicCookieStore();
		}
		boolean status = true;
		ObjectInputStream ois;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(LocalBannerConstants.SerializeFile);
			ois = new ObjectInputStream(fis);
		} catch (StreamCorruptedException e) {
			closeStream(fis);
			e.printStackTrace();
			return false;
		} catch (FileNotFoundException e) {
			// No stream was opened here, so there is nothing to close.
			Log.w(TAG, "CookieStore non found");
			return false;
		} catch (IOException e) {
			closeStream(fis);
			e.printStackTrace();
			return false;
		}
		try {
			// An object of another class, or a list holding other element types, ends in the
			// ClassCastException branch. A null object leaves the store as it was and returns
			// true.
			List<StoreCookie> mList = (LinkedList<StoreCookie>)ois.readObject();
			if (mList != null) {
				for (int i = 0; i < mList.size(); i++) {
					BasicClientCookie mCookie = new BasicClientCookie(mList.get(i).name, mList.get(i).value);
					mCookie.setVersion(mList.get(i).version);
					mCookie.setDomain(mList.get(i).domain);
					mCookie.setPath(mList.get(i).path);
					mCookie.setExpiryDate(mList.get(i).exoDate);
					mCookieStore.addCookie(mCookie);
				}
			}
		} catch (OptionalDataException e) {
			status = false;
		} catch (ClassNotFoundException e) {
			status = false;
		} catch (IOException e) {
			status = false;
		} catch (ClassCastException e) {
			status = false;
		} finally {
			try {
				// Closing the object stream also closes the underlying file stream.
				ois.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return status;
	}

	private static void closeStream(FileInputStream fis) {
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void createDialog(JSONObject jsonBannerObject) {
		String title = null, message = null, related_app_page = null, id = null;
		try {
			title = jsonBannerObject.getString("title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			message = jsonBannerObject.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			related_app_page = jsonBannerObject.getString("related_app_page");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			id = jsonBannerObject.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Title, message and id are required, and a banner missing any of them is dropped. link
		// and related_app_page are optional and stay null when absent.
		if ((title != null) && (message != null) && (id != null)) {
			final String mId = id;
			String url = null;
			try {
				url = jsonBannerObject.getString("link");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final String mUrl = url;
			if(mContext != null){
				// Claims the flag atomically; if another pop-up holds it, this banner is
				// discarded, not queued.
				if(isBannerShowing.compareAndSet(false, true)){
					final LocalBannerPopUp mDialog = new LocalBannerPopUp(mContext);
					// Not cancelable, so in practice the two buttons are the way out; the cancel
					// listener still handles any cancel that does happen.
					mDialog.setCancelable(false);
					mDialog.setCanceledOnTouchOutside(false);
					TextView titleView = (TextView) mDialog.findViewById(R.id.title);
					titleView.setText(title);
					TextView messageView = (TextView) mDialog.findViewById(R.id.message);
					messageView.setText(message);
					final String mRelatedAppPage = (related_app_page != null) ? related_app_page : null;
					Button moreInfoButton = (Button) mDialog.findViewById(R.id.moreinfobutton);
					moreInfoButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mDialog.dismiss();
							moreInfo(mId, mUrl, mRelatedAppPage);
							isBannerShowing.set(false);
						}
					});
					
					Button cancelButton = (Button) mDialog.findViewById(R.id.cancelbutton);
					cancelButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mDialog.dismiss();
							delete(mId);
							isBannerShowing.set(false);
						}
					});
					
					mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override 
						public void onCancel(DialogInterface dialog) {
							delete(mId);
							isBannerShowing.set(false);
						}
					});
					// show throws BadTokenException once the activity window is gone. The flag is
					// released so that later banners can still appear.
					try {
						mDialog.show();
					}
					catch(WindowManager.BadTokenException e){
						isBannerShowing.set(false);
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Forwards the banner id to the worker's delete request; does nothing after quit or before
	 * startThread.
	 */
	public void delete(String id) {
		if (mThread != null) mThread.deleteRequest(id);
	}

	/**
	 * The put request needs a running worker, but the link is opened regardless.
	 */
	public void moreInfo(String id, String mUrl, String mRelatedAppPage) {
		if (mThread != null) mThread.putRequest(id);
		showMoreInfo(mUrl, mRelatedAppPage);
	}
	
	private void showMoreInfo(String url, String mRelatedAppPage) {
		
		if (url != null && !url.equalsIgnoreCase("")) {
			if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://".concat(url);
			// With no related page, the url opens in LocalBannerDialog. INAPP_MO and INAPP_CHART
			// open a product page, and INAPP_NPL does so only when at least one npl2 product is
			// purchasable. Any other value, or NPL with none purchasable, opens the url externally
			// via ACTION_VIEW.
			if (mRelatedAppPage != null && !mRelatedAppPage.equals("")){
				
				boolean openProductPage = false;
				String productExtension = null;
				if(mRelatedAppPage.equals("INAPP_MO") )
				{
					openProductPage = true;
					productExtension = "mo";
				}
				if(mRelatedAppPage.equals("INAPP_CHART"))
				{
					openProductPage = true;
					productExtension = "chart";
				}
				if(mRelatedAppPage.equals("INAPP_NPL"))
				{
					InAppProductsManager iapManager = InAppProductsManager.getInstance();
					int navPlusPurchasable = iapManager.getPurchasableProductsCountForType("npl2");
					if(navPlusPurchasable > 0)
						openProductPage = true;
					else openProductPage = false;
					productExtension = "npl2";
				}
				
				if(openProductPage)
				{
					openProductPage(mContext, productExtension);
				} else
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(url);
					if (uri.getScheme() == null) uri = Uri.parse(url);
					i.setData(uri);
					if (mContext != null) mContext.startActivity(i);
				}
			}

			else {

					LocalBannerDialog banner = new LocalBannerDialog(mContext, url);
					banner.show();
			}
		}

	}
	
	/**
	 * "mo" opens the map option upgrade details with request code 1020. For "chart" and "npl2" it
	 * counts purchasable npl2 products: exactly 1 opens that product's details (1020), while 0 or
	 * 2 or more open the list filtered by productExtension (1000). Any other extension does
	 * nothing.
	 */
	private void openProductPage(Context context, String productExtension)
	{
		InAppProductsManager iapManager = InAppProductsManager.getInstance();
			
		if(productExtension.equals("mo"))
		{	
			Intent intent = new Intent(context,  ProductDetailsActivity.class);
			intent.putExtra("TYPE", "UPGRADE");
			intent.putExtra("STORE_ID", InAppProductsManager.getMapOptionStoreID());
			((Activity)context).startActivityForResult(intent, 1020);
		} else if(productExtension.equals("npl2") || productExtension.equals("chart"))
		{
			int navPlusPurchasable = iapManager.getPurchasableProductsCountForType("npl2");
			switch (navPlusPurchasable)
			{
				case 1:
				{
					InAppBillingProduct product = iapManager.getFirstUsefulProductForType(iapManager.getAllNavProductsVector(), "npl2", true);
					
					Intent intent = new Intent(context,  ProductDetailsActivity.class);
					intent.putExtra("TYPE", product.getmInApp_Product_Type());
					intent.putExtra("STORE_ID", product.getmStore_ID());
					((Activity)context).startActivityForResult(intent, 1020);
					break;
				}
				default:
				{
					Intent intent = new Intent(context,  SeeAllListActivity.class);
					intent.putExtra("TYPE", "CHART");
					intent.putExtra("LINE", 0);
					intent.putExtra("PRODUCT_TYPE", productExtension);
					((Activity)context).startActivityForResult(intent, 1000);
					break;
				}
			}
			
		}
	}

	/**
	 * Replaces the context used for later dialogs and activity starts; it must be an Activity
	 * because of the casts in onBannerEvent and openProductPage.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * After this, getBanner, delete and the put request are skipped, and incoming banners are
	 * ignored because mContext is null.
	 */
	public void quit() {
		if (mThread != null) mThread.quit();
		mThread = null;
		mContext = null;
	}
	/**
	 * Serializable copy of a cookie's fields and the element type restoreCookieStore expects in
	 * the file. A file written with a different serialVersionUID fails to read, and
	 * restoreCookieStore then returns false.
	 */
	public static class StoreCookie implements Serializable {
		
		private static final long serialVersionUID = 1L;

		String name;

		int version;

		String value;

		String domain;

		String path;

		Date exoDate;

		public StoreCookie(String name, String value, String domain, String path, int version, Date exoDate) {
			this.name = name;
			this.version = version;
			this.value = value;
			this.domain = domain;
			this.path = path;
			this.exoDate = exoDate;
		}
	}

}
