package it.brinotor.quickInfo.ugc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.account.AccountConstants;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Vector;

/**
 * The user's contribution at a point of the map (extras "XCoord", "YCoord", mercator metres),
 * opened from the quick info list by a signed-in user with a nickname: a category and a name
 * for a new object there. Save writes it as a UGC file into ugcRoot (add_&lt;time&gt;.xml, sent
 * by UgcNetManager.uploadUgcData) and answers RESULT_UGC_ADDED (263447) with the point.
 */
public class UgcPreferences extends Activity implements View.OnClickListener {

	private static final String TAG = "UgcPreferences";
	public static final int RESULT_UGC_ADDED = 263447;

	private int mX;
	private int mY;
	private EditText mName;
	private Spinner mCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quickinfo_ugc_preferences);
		mX = getIntent().getIntExtra("XCoord", 0);
		mY = getIntent().getIntExtra("YCoord", 0);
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
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ugcSaveButton:
			save();
			break;
		case R.id.ugcCancelButton:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	private void save() {
		String name = mName.getText().toString().trim();
		if (name.length() == 0) {
			Utils.buildErrorForMessage(this, getString(R.string.error), getString(R.string.quickinfo_ugc_insert_name)).show();
			return;
		}
		String category = getResources().getStringArray(R.array.quickinfo_ugc_category_codes)[mCategory.getSelectedItemPosition()];
		Location l = NavManager.mMtoLatLong(new Point(mX, mY));
		String xml = String.format(Locale.US,
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ugc version=\"1\">\n"
						+ "  <add category=\"%s\" name=\"%s\" lat=\"%.6f\" lng=\"%.6f\" x=\"%d\" y=\"%d\" user=\"%s\"/>\n</ugc>\n",
				category, escape(name), l.getLatitude(), l.getLongitude(), mX, mY, escape(AccountConstants.getNickname()));
		File dir = new File(ApplicationCommonPaths.ugcRoot);
		dir.mkdirs();
		File f = new File(dir, "add_" + System.currentTimeMillis() + ".xml");
		try {
			OutputStream out = new FileOutputStream(f);
			try {
				out.write(xml.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + f + ": " + e);
			Utils.buildErrorForMessage(this, getString(R.string.error), e.getMessage()).show();
			return;
		}
		Intent data = new Intent();
		data.putExtra("XCoord", mX);
		data.putExtra("YCoord", mY);
		setResult(RESULT_UGC_ADDED, data);
		finish();
	}

	private static String escape(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
