package it.brinotor.digitalSearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.util.Locale;

/**
 * Lat/long entry: latitude and longitude in decimal degrees, first those of the map centre
 * ("mCenterX", "mCenterY"). The button sends the point, in mercator metres, to the caller with
 * result 6 and "X", "Y" (to the host when it is a tab). A value that is not a number, or out of
 * the map (latitude beyond 85 degrees, longitude beyond 180), is refused with an alert.
 */
public class LatLongActivity extends Activity implements View.OnClickListener {

	public static final int RESULT_LATLONG = 6;
	private static final double MAX_LATITUDE = 85.0;
	private static final double MAX_LONGITUDE = 180.0;

	private EditText mLatitude;
	private EditText mLongitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.latlong_search);
		mLatitude = (EditText) findViewById(R.id.latitudeText);
		mLongitude = (EditText) findViewById(R.id.longitudeText);
		findViewById(R.id.latlongGoButton).setOnClickListener(this);

		Bundle b = getIntent().getExtras();
		Location centre = NavManager.mMtoLatLong(new Point(b.getInt("mCenterX"), b.getInt("mCenterY")));
		mLatitude.setText(String.format(Locale.US, "%.4f", centre.getLatitude()));
		mLongitude.setText(String.format(Locale.US, "%.4f", centre.getLongitude()));
	}

	public void onClick(View v) {
		double lat, lon;
		try {
			lat = Double.parseDouble(mLatitude.getText().toString().trim());
			lon = Double.parseDouble(mLongitude.getText().toString().trim());
		} catch (NumberFormatException e) {
			lat = lon = Double.NaN;
		}
		if (!(Math.abs(lat) <= MAX_LATITUDE && Math.abs(lon) <= MAX_LONGITUDE)) {
			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.alert_latlong_invalid)
					.setPositiveButton(R.string.ok, null).show();
			return;
		}
		int[] mm = NavManager.syncLatLongToMm(lat, lon);
		Intent data = new Intent();
		data.putExtra("X", mm[0]);
		data.putExtra("Y", mm[1]);
		(getParent() != null ? getParent() : this).setResult(RESULT_LATLONG, data);
		finish();
	}
}
