package it.brinotor.navinapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import it.brinotor.flurry.FlurryService;

import java.util.HashMap;
import java.util.Vector;

/**
 * Actions on the shop's APP products (product id 6). An APP product's store ID is the package name
 * of the application it offers.
 */
public class NavInAppUtility {

	private static final String TAG = "NavInAppUtility";

	/**
	 * Opens the APP product at the given position of the "APP" list: the application itself when it
	 * is installed, otherwise its page in the Play store (the web page if no store app is there).
	 */
	public static void onAppProductClicked(Activity activity, int position) {
		HashMap<String, Vector<InAppBillingProduct>> productsMap = InAppProductsManager.getProductsMap();
		if (productsMap == null)
			return;
		Vector<InAppBillingProduct> apps = productsMap.get(InAppProductsManager.APP_TYPE);
		if (apps == null || position < 0 || position >= apps.size())
			return;

		String packageName = apps.get(position).getmStore_ID();
		FlurryService.ProductListType listType = (activity instanceof SeeAllListActivity) ?
				FlurryService.ProductListType.VERTICAL : FlurryService.ProductListType.HORIZONTAL;

		Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (launchIntent != null) {
			Log.d(TAG, "Starting " + packageName);
			FlurryService.logAppEvent(listType, packageName, true);
			activity.startActivity(launchIntent);
		} else {
			Log.d(TAG, "Showing " + packageName + " in the store");
			FlurryService.logAppEvent(listType, packageName, false);
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
			} catch (ActivityNotFoundException e) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			}
		}
	}
}
