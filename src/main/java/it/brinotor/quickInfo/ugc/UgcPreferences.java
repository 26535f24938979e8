/*
 * Adds a community object at a map point or edits an existing one, with the "url" extra choosing
 * which. onCreate reads the point from "XCoord"/"YCoord" or "x"/"y", shows it in degrees, fills
 * the category spinner and, when editing, parses the engine's metainfo JSON into mMeta to preset
 * the name, the category and the delete or undelete label. Every button but Cancel first needs a
 * registered user. save writes an XML change file for a new object, the other actions call the
 * engine, and each action that succeeds sets a result code and finishes.
 */
package it.brinotor.quickInfo.ugc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's contribution at a point of the map. Opened from the quick info list (extras
 * "XCoord", "YCoord", mercator metres) it adds a new object there: a category and a name, written
 * as a UGC change file into ugcRoot (&lt;time&gt;_add.xml, sent by UgcNetManager.uploadUgcData),
 * answer RESULT_UGC_ADDED with the point. Opened from the details of a community object (extras
 * "url", "name", "x", "y") it edits that object through the engine: a new name or category, delete
 * or undelete (RESULT_UGC_CHANGED), move (RESULT_UGC_MOVE with "url", "name", "x", "y": the map's
 * view finder picks the place) or report abuse (RESULT_UGC_REPORTED). A user who is not logged in
 * gets the account dialog first.
 */
public class UgcPreferences extends Activity implements View.OnClickListener {

	private static final String TAG = "UgcPreferences";
	/**
	 * Result codes for the caller; QuickInfoDetails passes any of them, anything but
	 * RESULT_CANCELED, on to its own caller.
	 */
	public static final int RESULT_UGC_ADDED = 263447;
	public static final int RESULT_UGC_CHANGED = 263449;
	public static final int RESULT_UGC_REPORTED = 263455;
	public static final int RESULT_UGC_MOVE = 267538;

	/**
	 * mX and mY are the point in mercator metres, as given by the extras and as handed back in the
	 * results.
	 */
	private int mX;
	private int mY;
	private EditText mName;
	private Spinner mCategory;
	/**
	 * Null when adding; onCreate and onClick test it to choose between add and edit.
	 */
	private String mUrl;
	/**
	 * Set only when editing; metainfo that does not parse leaves an empty object, so the opt calls
	 * give their defaults (not deleted, id 0, no category).
	 */
	private JSONObject mMeta;
	private AccountRequests mAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quickinfo_ugc_preferences);
		mUrl = getIntent().getStringExtra("url");
		// The same point arrives under different keys in the two modes.
		mX = getIntent().getIntExtra(mUrl == null ? "XCoord" : "x", 0);
		mY = getIntent().getIntExtra(mUrl == null ? "YCoord" : "y", 0);
		Vector<String> ll = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(mX, mY)));
		((TextView) findViewById(R.id.ugcPosition)).setText(ll.elementAt(0) + "  " + ll.elementAt(1));
		mName = (EditText) findViewById(R.id.ugcName);
		mCategory = (Spinner) findViewById(R.id.ugcCategory);
		ArrayAdapter<CharSequence> categories = ArrayAdapter.createFromResource(this, R.array.quickinfo_ugc_categories,
				android.R.layout.simple_spinner_item);
		categories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCategory.setAdapter(categories);
		findViewById(R.id.ugcSaveButton).setOnClickListener(this);
		findViewById(R.id.ugcCancelButton).setOnClickListener(this);
		findViewById(R.id.ugcMoveButton).setOnClickListener(this);
		findViewById(R.id.ugcDeleteButton).setOnClickListener(this);
		findViewById(R.id.ugcAbuseButton).setOnClickListener(this);
		// Its requests thread is stopped in onDestroy.
		mAccount = new AccountRequests(this, TAG);
		if (mUrl != null) {
			try {
				mMeta = new JSONObject(NavManager.syncUgcGetMetainfoForURL(mUrl));
			} catch (JSONException e) {
				mMeta = new JSONObject();
			}
			mName.setText(getIntent().getStringExtra("name"));
			// The metainfo's category code is looked up in the codes array, whose positions
			// category() also uses for the spinner; an unknown code leaves the spinner on its
			// first entry.
			int c = Arrays.asList(getResources().getStringArray(R.array.quickinfo_ugc_category_codes)).indexOf(mMeta.optString("category"));
			if (c >= 0)
				mCategory.setSelection(c);
			((Button) findViewById(R.id.ugcDeleteButton)).setText(mMeta.optBoolean("isDeleted") ? R.string.ugc_undelete : R.string.ugc_delete);
			findViewById(R.id.ugcEditButtons).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		mAccount.stopRequestsThread();
		super.onDestroy();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.ugcCancelButton) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Cancel is handled before this check so an unregistered user can still leave; here only
		// the account dialog shows and nothing is saved.
		if (!AccountRequests.isUserRegistered()) {
			mAccount.showBrinotorAccountDialog();
			return;
		}
		switch (v.getId()) {
		case R.id.ugcSaveButton:
			if (mUrl == null)
				save();
			else
				edit();
			break;
		case R.id.ugcMoveButton:
			Intent data = new Intent();
			data.putExtra("url", mUrl);
			// The name field's current text goes with the move, untrimmed and unchecked, not the
			// stored name.
			data.putExtra("name", mName.getText().toString());
			data.putExtra("x", mX);
			data.putExtra("y", mY);
			setResult(RESULT_UGC_MOVE, data);
			finish();
			break;
		case R.id.ugcDeleteButton:
			// Delete toggles: the isDeleted flag read in onCreate picks undelete or delete, and
			// the button's label was set from the same flag.
			if (mMeta.optBoolean("isDeleted"))
				NavManager.syncUgcUndelete(mUrl, ApplicationCommonPaths.ugcRoot);
			else
				NavManager.syncUgcDelete(mUrl, ApplicationCommonPaths.ugcRoot);
			setResult(RESULT_UGC_CHANGED);
			finish();
			break;
		case R.id.ugcAbuseButton:
			NavManager.syncUgcReportAbuse(mUrl, AccountConstants.getNickname());
			setResult(RESULT_UGC_REPORTED);
			finish();
			break;
		}
	}

	private String name() {
		// On an empty name the error is shown here, and each caller stops by testing the length
		// again.
		String name = mName.getText().toString().trim();
		if (name.length() == 0)
			Utils.buildErrorForMessage(this, getString(R.string.error), getString(R.string.quickinfo_ugc_insert_name)).show();
		return name;
	}

	private String category() {
		// The spinner position indexes the codes array, so the stored value is the code, not the
		// label shown.
		return getResources().getStringArray(R.array.quickinfo_ugc_category_codes)[mCategory.getSelectedItemPosition()];
	}

	/** The object's new name and category, in the engine and in a change file. */
	private void edit() {
		String name = name();
		if (name.length() == 0)
			return;
		// The object's id comes from the metainfo, 0 when it is missing.
		NavManager.ugcUpdateInfos(name, mMeta.optInt("id"), 0, category(), AccountConstants.getNickname());
		setResult(RESULT_UGC_CHANGED);
		finish();
	}

	private void save() {
		String name = name();
		if (name.length() == 0)
			return;
		String category = category();
		Location l = NavManager.mMtoLatLong(new Point(mX, mY));
		// Locale.US keeps a decimal point in lat and lng whatever the device's locale; name and
		// nickname are escaped, while the category is a code from the resources and goes in as it
		// is.
		String xml = String.format(Locale.US,
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ugc version=\"1\">\n"
						+ "  <add category=\"%s\" name=\"%s\" lat=\"%.6f\" lng=\"%.6f\" x=\"%d\" y=\"%d\" user=\"%s\"/>\n</ugc>\n",
				category, escape(name), l.getLatitude(), l.getLongitude(), mX, mY, escape(AccountConstants.getNickname()));
		File dir = new File(ApplicationCommonPaths.ugcRoot);
		dir.mkdirs();
		// The time in milliseconds is padded to 13 digits so file names sort in time order; a time
		// of 1234 ms would give "0000000001234_add.xml".
		File f = new File(dir, String.format(Locale.US, "%013d_add.xml", System.currentTimeMillis()));
		try {
			OutputStream out = new FileOutputStream(f);
			try {
				out.write(xml.getBytes("UTF-8"));
			} finally {
				// Closing in finally releases the stream even when the write fails.
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + f + ": " + e);
			// On a failed write the screen stays open and no result is set.
			Utils.buildErrorForMessage(this, getString(R.string.error), e.getMessage()).show();
			return;
		}
		Intent data = new Intent();
		// The answer uses the same keys the add mode was opened with.
		data.putExtra("XCoord", mX);
		data.putExtra("YCoord", mY);
		setResult(RESULT_UGC_ADDED, data);
		finish();
	}

	private static String escape(String s) {
		if (s == null)
			return "";
		// & is replaced first; otherwise the & of the entities added next would be escaped again.
		// Example: "A<B" becomes "A&lt;B", not "A&amp;lt;B".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
