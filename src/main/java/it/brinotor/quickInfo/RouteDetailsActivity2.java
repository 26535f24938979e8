/*
 * Shows one stored route as a list of legs, with per-leg distance, running total, bearing, travel
 * time and fuel, and a footer with the route's totals at the chosen speed and consumption.
 * onCreate sets the text sizes and number formats first, because every span and string built later
 * reads them. It then loads the route into r through updateRouteInfo, which fills the adapter, and
 * only after that calls updateFooterInfo. The settings are re-read from SettingsData on each
 * refresh, so values changed in SpeedWheel appear once its result comes back. Renaming is saved on
 * back, back-to-map and share, and the result extras tell the caller which route changed and which
 * leg is active.
 */
package it.brinotor.quickInfo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

/**
 * The list rows come from RouteDetailsAdapter, one RouteInfo per leg, and the four buttons of the
 * layout are routed to onClick.
 */
public class RouteDetailsActivity2 extends ListActivity implements View.OnClickListener {

	/**
	 * SPEED and CONSUME are result codes accepted from the DURATION_OR_CONSUME request, while
	 * ROUTEMODIFIED and BACKTOMAP are result codes this activity sets for its caller.
	 */
	public static final int SPEED = 103;
	public static final int BACKTOMAP = 200;
	public static final int DURATION_OR_CONSUME = 102;
	public static final int CONSUME = 104;
	public static final int ROUTEDELETE = 105;
	public static final int ROUTEDELETED = 101;
	public static final int ROUTEMODIFIED = 100;
	/**
	 * The route reloaded from the database on every updateRouteInfo call; it stays null if the
	 * lookup fails, and the activity then finishes.
	 */
	private Route r;
	private RouteDetailsAdapter adapter;
	private Vector<RouteInfo> routeInfo;
	private EditText routeName;
	private final String TAG = "ROUTEDETAILSACTIVITY";
	private TextView durationValue, consumeValue, totalDistance,
			atdurationValue, atconsumeValue;
	private int distanceUnit;
	private SettingsData s;
	private NumberFormat nf;
	/**
	 * -1 unless the launching intent or a row tap sets it; copied into every row and into the
	 * result extras.
	 */
	private int activeLeg = -1;
	/** The data of the last ROUTEMODIFIED result that updateRouteName gave. */
	private Intent nameResult;
	/**
	 * Pixel sizes for AbsoluteSizeSpan, set in onCreate before any row or footer text is built.
	 */
	float bigCharSize = 20.0f;
	float smallCharSize = 8.0f;
	float scale = 1.0f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routedetails2);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Locale.US keeps '.' as the decimal sign in bearings, with at most two fraction digits.
		nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(2);
		// At most one decimal, so a fuel amount of 12.25 comes out as "12.2" under the default
		// half-even rounding.
		df = new DecimalFormat("#####.#",
				new DecimalFormatSymbols(Locale.US));
		
		// A scaledDensity of 1.0 gives 20 px, above 18.5, so small text is round(8.0) = 8 px; at
		// 0.9 the size is 18 px and small text equals big text.
		bigCharSize = Math.round(spToPixel(20));
		if(bigCharSize <= 18.5f){
			smallCharSize = bigCharSize;
		} else {
			smallCharSize = Math.round(bigCharSize * 0.4);
		}

		// The launching intent must carry extras, since getExtras is dereferenced here and again
		// for dbId.
		Bundle extras = this.getIntent().getExtras();
		activeLeg = extras.getInt("activeleg", -1);

		findViewById(R.id.backToMapButton).setOnClickListener(this);
		findViewById(R.id.consume).setOnClickListener(this);
		findViewById(R.id.duration).setOnClickListener(this);
		findViewById(R.id.shareRoute).setOnClickListener(this);

		totalDistance = (TextView) findViewById(R.id.lengthValue);
		durationValue = (TextView) findViewById(R.id.durationValue);
		atdurationValue = (TextView) findViewById(R.id.atdurationValue);
		consumeValue = (TextView) findViewById(R.id.consumeValue);
		atconsumeValue = (TextView) findViewById(R.id.atconsumeValue);

		// The adapter has to exist before updateRouteInfo, which pushes the rows into it.
		adapter = new RouteDetailsAdapter(this);
		setListAdapter(adapter);
		updateRouteInfo();
		updateFooterInfo();
	}

	/**
	 * Rebuilds every row from the database copy of the route: n points give n-1 legs, and zero or
	 * one point gives an empty list.
	 */
	private void updateRouteInfo() {
		Bundle extras = this.getIntent().getExtras();
		int dbId = extras.getInt("dbId");
		r = (Route) Utils.buildGenericItemFromId(this, dbId);
		if (r == null) {
			// r stays null here, and updateFooterInfo checks for that before using it.
			finish();
			return;
		}

		routeInfo = new Vector<RouteInfo>();
		routeName = (EditText) findViewById(R.id.NameEditText);
		routeName.setText(r.getName());
		s = SettingsData.getInstance(this);
		distanceUnit = s.distanceUnits;
		Vector<WayPoint> waypoints = r.getPoints();
		float totDistance = 0.0f;
		RouteInfo ri;
		float speed = s.cruisingSpeed;
		float speedDec = s.cruisingSpeedDecimal;
		float consume = s.fuelConsumption;
		float consumeDec = s.fuelConsumptionDecimal;
		for (int i = 0; i < r.getPoints().size() - 1; i++) {
			ri = new RouteInfo();
			WayPoint wo1 = waypoints.elementAt(i), wo2 = waypoints
					.elementAt(i + 1);
			Point w1 = wo1.getPoint(), w2 = wo2.getPoint();
			ri.startWpLabel = wo1.getNo();
			ri.finalWpLabel = wo2.getNo();
			// The raw bearing goes through nf, so 45.678 shows as "45.68".
			ri.bearing = getValue(nf.format(NavManager.syncGetBearing(w1.x,
					w1.y, w2.x, w2.y)));
			ri.fuelLabel = getFuelLabel(s.fuelUnits);

			// The raw engine distance is kept for time and fuel; only the displayed text is
			// converted to the user's unit.
			float mm = NavManager.syncGetDistance(w1.x, w1.y, w2.x, w2.y);
			ri.duration = getTimeInfo(mm);
			ri.timeLabel =  getTimeLabel(mm);

			totDistance += mm;
			float d = Utils.getDistance(s.distanceUnits, mm);
			ri.distanceUnit = Utils.getDistanceLabel(s.distanceUnits, mm);
			SpannableStringBuilder b = new SpannableStringBuilder();
			b.append(getValue(String.format(Locale.US, "%3.1f", d)));
			b.append(getUnit(ri.distanceUnit));
			ri.distance = b;
			
			Utils.getDistance(s.distanceUnits, mm);
			b = new SpannableStringBuilder();
			b.append(getValue(getConsumeInfo(mm, speed, speedDec, consume,
					consumeDec, distanceUnit)));
			b.append(getUnit(ri.fuelLabel));
			ri.consume = b;
			b = new SpannableStringBuilder();
			// Running total to the end of this leg: legs of 1000 and 500 give 1000 and then 1500,
			// each converted and labelled with its own unit.
			ri.partialDistanceUnit = Utils.getDistanceLabel(s.distanceUnits, totDistance);
			d = Utils.getDistance(s.distanceUnits, totDistance);
			

			b.append(getValue(String.format(Locale.US, "%3.1f", d)));
            b.append(getUnit(Utils.getDistanceLabel(s.distanceUnits, totDistance)));


            ri.partialDistance = b;

			// Every row gets the same value, so the adapter can compare it with the row's
			// position.
			ri.activeLeg = activeLeg;
			routeInfo.add(ri);
		}
		adapter.updateRouteInfo(routeInfo);
		adapter.notifyDataSetChanged();

	}

	/**
	 * Sums the same leg distances as updateRouteInfo without building any rows, and converts only
	 * the total.
	 */
	private float getTotalDistance(int unit) {
		float totDistance = 0.0f;
		Vector<WayPoint> waypoints = r.getPoints();
		for (int i = 0; i < r.getPoints().size() - 1; i++) {
			RouteInfo ri = new RouteInfo();
			WayPoint wo1 = waypoints.elementAt(i), wo2 = waypoints
					.elementAt(i + 1);
			Point w1 = wo1.getPoint(), w2 = wo2.getPoint();
			ri.startWpLabel = wo1.getNo();
			ri.finalWpLabel = wo2.getNo();
			totDistance += NavManager
					.syncGetDistance(w1.x, w1.y, w2.x, w2.y);
		}

		// The engine's metres in the unit.
		return Utils.getDistance(unit, totDistance);
	}

	DecimalFormat df = null;

	/**
	 * Speed and consumption come as a whole part plus a tenths digit, so 6 and 5 mean 6.5. Travel
	 * time is split into whole hours and rounded minutes before fuel is charged per hour. Example
	 * for unit 1: 5400 m at 36 km/h is 10 m/s, so 540 s, 0 hours and 9 minutes; at 6 L/h that
	 * gives 9 × 0.1 = 0.9, shown as "0.9". An unknown unit code leaves res at 0.
	 */
	private String getConsumeInfo(float distance, float speed, float speedDec,
			float consume, float fuelDec, int distanceUnits) {
		float res = 0;
		speed += (speedDec / 10.0f);
		consume += (fuelDec / 10.0f);
		// distance is in metres; the speed goes to m/s.
		switch (distanceUnits) {
		case 1:
			speed /= 3.6f;
			res = distance / speed;
			break;
		case 2:
			speed = (float) (speed * 1.8522700032 / 3.6f);
			res = distance / speed;
			break;
		case 3:
			speed = (float) (speed / .6215022866597162 / 3.6f);// mph to m/s
			res = distance / speed;
			break;
		}

		// The cast binds to res before the integer division, so 7300.6 s gives 7300 / 3600 = 2
		// hours.
		int hour = (int) res / 3600;
		int minutes = Math.round((res - hour * 3600) / 60f);

		// consumption
		res = (hour * consume) + (minutes * (consume / 60f));
		return df.format(res);
	}

	/**
	 * Unit code 1 is litres and 2 gallons; any other code gives an empty label.
	 */
	private String getFuelLabel(int fuelUnit) {
		String str = "";
		switch (fuelUnit) {
		case 1:
			str = "L";
			break;
		case 2:
			str = "Gl";
			break;
		}
		return str;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case DURATION_OR_CONSUME:
			switch (resultCode) {
			case SPEED:
			case CONSUME:
				updateRouteInfo();
				updateFooterInfo();
				break;
			}
			break;
		}
	}

	/**
	 * Distance is in the user's unit and speed in that unit per hour, so the duration comes out in
	 * hours. Example: 20 NM at 10 Kts is 2 hours, and at 5 L/h that is 10 L. A speed under 0.1
	 * shows zero time and fuel instead of dividing by it.
	 */
	private void updateFooterInfo() {
		if (r == null) {
			return;
		}
		s = SettingsData.getInstance(this);
		float totDistance = getTotalDistance(s.distanceUnits);
		float speed = s.cruisingSpeed;
		float speedDec = s.cruisingSpeedDecimal;
		float fuel = s.fuelConsumption;
		float fuelDec = s.fuelConsumptionDecimal;
		float totfuel = 0, totduration = 0;
		fuel += fuelDec / 10.0f;
		speed += (speedDec / 10f);
		if (speed < 0.1f)
			totduration = totfuel = 0;
		else {
			totduration = totDistance / speed;// hours
			totfuel = totduration * fuel;
		}

		// Each helper clears and refills this one builder, so each setText has to follow its own
		// helper call directly.
		SpannableStringBuilder value = new SpannableStringBuilder();
		getDistanceLabelText(value, s.distanceUnits, totDistance);
		totalDistance.setText(value, TextView.BufferType.SPANNABLE);
		getSpeedLabelText(value, s.distanceUnits, speed);
		atdurationValue.setText(value, TextView.BufferType.SPANNABLE);
		getConsumptionLabelText(value, s.fuelUnits, fuel);
		atconsumeValue.setText(value, TextView.BufferType.SPANNABLE);
		getTimeLabelText(value, totduration);
		durationValue.setText(value, TextView.BufferType.SPANNABLE);
		getFuelLabelText(value, s.fuelUnits, totfuel);
		consumeValue.setText(value, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Any fuel code other than 2 is shown as litres, unlike getFuelLabel, which leaves unknown
	 * codes blank.
	 */
	private void getFuelLabelText(SpannableStringBuilder b, int fuelUnits,
			float fuel) {
		clearBuilder(b);
		String fStr = formatNumber(fuel);
		b.append(fStr);
		switch(fuelUnits){
		case 2:
			b.append(" Gl");
			break;
		default:
			b.append(" L");
		}
		b.setSpan(new AbsoluteSizeSpan((int) bigCharSize), 0, fStr.length(), 0);
		b.setSpan(new AbsoluteSizeSpan((int) smallCharSize), fStr.length(),
				b.length(), 0);
	}

	/**
	 * The duration is in hours. 27.5 gives "1" plus the day word, and hours and minutes are
	 * dropped; 2.75 gives "2H45M" with small H and M; 0.01 gives 0 minutes and 36 seconds, so
	 * "36SEC"; 0 gives "--:--".
	 */
	private void getTimeLabelText(SpannableStringBuilder b,
			float totduration) {
		clearBuilder(b);
		int days = (int) totduration / 24;
		float rem = totduration - (days * 24);
		int hours = (int) rem;
		rem -= hours;
		int min = (int) (rem * 60f);
		int sec = (int) (rem * 3600f) % 60;
		if (days > 0) {
			String daysStr = getResources().getQuantityString(R.plurals.days,
					days).toUpperCase();
			String value = String.format("%d", days);
			b.append(value).append(daysStr);
			b.setSpan(new AbsoluteSizeSpan((int) bigCharSize), 0, value.length(), 0);
			b.setSpan(new AbsoluteSizeSpan((int) smallCharSize), value.length(), b.length(), 0);
		} else if (hours > 0) {

			String value = String.format("%dH%dM", hours, min);
			// M is searched after the H so that the minute digits are found even when they read
			// the same as the hour digits.
			int indexH = value.indexOf('H');
			int indexM = value.indexOf('M', indexH);
			b.append(value);
			b.setSpan(new AbsoluteSizeSpan((int) bigCharSize), 0, indexH, 0);
			b.setSpan(new AbsoluteSizeSpan((int) smallCharSize), indexH, indexH + 1, 0);
			b.setSpan(new AbsoluteSizeSpan((int) bigCharSize), indexH + 1, indexM, 0);
			b.setSpan(new AbsoluteSizeSpan((int) smallCharSize), indexM, indexM + 1, 0);
		} else if (min > 0) {
			String value = String.format("%d", min);
			b.append(value).append("MIN");
			b.setSpan(new AbsoluteSizeSpan((int) bigCharSize), 0, value.length(), 0);
			b.setSpan(new AbsoluteSizeSpan((int) smallCharSize), value.length(), b.length(), 0);
		} else if (sec > 0) {
			String value = String.format("%d", sec);
			b.append(value).append("SEC");
			b.setSpan(new AbsoluteSizeSpan((int) bigCharSize), 0, value.length(), 0);
			b.setSpan(new AbsoluteSizeSpan((int) smallCharSize), value.length(), b.length(), 0);
		} else
			b.append("--:--");
	}

	/**
	 * An unknown fuel code adds no suffix, which leaves the small span with an empty range.
	 */
	private void getConsumptionLabelText(SpannableStringBuilder b,
			int fuelUnits, float fuel) {
		clearBuilder(b);
		String label = formatNumber(fuel);
		b.append(label).setSpan(new AbsoluteSizeSpan((int) bigCharSize), 0, label.length(), 0);
		switch (fuelUnits) {
		case 2:
			b.append(" Gl/h");
			break;
		case 1:
			b.append(" L/h");
			break;
		}
		b.setSpan(new AbsoluteSizeSpan((int) smallCharSize), label.length(), b.length(), 0);
	}

	/**
	 * An unknown distance code adds no suffix and no small span.
	 */
	private void getSpeedLabelText(SpannableStringBuilder b, int distanceUnit,
			float value) {
		clearBuilder(b);
		String label  = formatNumber(value);
		b.append(label).setSpan(new AbsoluteSizeSpan((int) bigCharSize), 0, label.length(), 0);
		switch (distanceUnit) {
		case 1:
			b.append(" km/h");
			b.setSpan(new AbsoluteSizeSpan((int) smallCharSize), label.length(), b.length(), 0);
			break;
		case 3:
			b.append(" mph");
			b.setSpan(new AbsoluteSizeSpan((int) smallCharSize), label.length(), b.length(), 0);
			break;
		case 2:
			b.append(" Kts");
			b.setSpan(new AbsoluteSizeSpan((int) smallCharSize), label.length(), b.length(), 0);
			break;
		}
	}

	private void getDistanceLabelText(SpannableStringBuilder b,
			int distaceUnit, float distance) {
		clearBuilder(b);
		String label = formatNumber(distance);
		b.append(label).setSpan(new AbsoluteSizeSpan((int) bigCharSize), 0, label.length(), 0);
		switch (distaceUnit) {
		case 1:
			b.append(" km");
			b.setSpan(new AbsoluteSizeSpan((int) smallCharSize), label.length(), b.length(), 0);
			break;
		case 3:
			b.append(" mi");
			b.setSpan(new AbsoluteSizeSpan((int) smallCharSize), label.length(), b.length(), 0);
			break;
		case 2:
			b.append(" NM");
			b.setSpan(new AbsoluteSizeSpan((int) smallCharSize), label.length(), b.length(), 0);
			break;
		}
	}

	/**
	 * Keeps two decimals by truncating, then picks the precision by size. 150.0 has dec 15000 and
	 * shows "150"; 12.5 has dec 1250 with tenths 5 and shows "12.5"; 10.0 shows "10"; 1.25 shows
	 * "1.25"; 0.5 shows "0.5"; 2.0 shows "2"; anything below 0.01 shows "0.0".
	 */
	private String formatNumber(float distance) {
		int dec = (int) (distance * 100);
		float d = dec / 100f;
		String value = (dec > 9999 ? String.format(Locale.US, "%d", (int) d)
				: dec > 999 ? ((dec / 10) % 10 != 0 ? String.format(
						Locale.US, "%.1f", d) : String.format(Locale.US,
						"%d", (int) d)) : dec == 0 ? "0.0" : 
							(dec % 10 != 0 ? String.format(Locale.US, "%.2f", d) :
							((dec % 100) == 0 ? String.format(Locale.US, "%d",
									(int) d) : String.format(Locale.US, "%.1f",
									d))));
		return value;
	}

	/**
	 * Both the text and the old size spans are removed, so a reused builder starts empty.
	 */
	private void clearBuilder(SpannableStringBuilder b) {
		b.clear();
		b.clearSpans();
	}

	/**
	 * One leg's display data, filled by updateRouteInfo and read by the adapter; the label fields
	 * hold the unit words, while distance, consume and duration carry sized spans.
	 */
	class RouteInfo {
		SpannableStringBuilder distance;
		SpannableStringBuilder partialDistance;
		String partialDistanceUnit;
		String distanceUnit;
		SpannableStringBuilder duration;
		String timeLabel;
		SpannableStringBuilder consume;
		String fuelLabel;
		int startWpLabel;
		int finalWpLabel;
		SpannableString bearing;
		int activeLeg;
	}

	/**
	 * When updateRouteName shows a dialog instead of finishing, the key is consumed so the screen
	 * stays open; otherwise the normal back handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				updateRouteName();
				if (!isFinishing())
					return true;
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * An empty name shows an alert and keeps the screen. An unchanged name returns routeId -1, and
	 * a saved rename returns r.dbId, both with activeLeg. A failed commit restores the old name
	 * and shows the already-exists alert. nameResult is set just before finish so onClick can
	 * reuse it.
	 */
	private void updateRouteName() {
		String oldName = r.getName();
		if (routeName.getText().length() == 0) {
			AlertDialog.Builder alertS = new AlertDialog.Builder(this);
			alertS.setTitle(getString(R.string.error));
			alertS.setMessage(getString(R.string.alert_insert_name));
			alertS.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			alertS.show();
		} else {
			if (routeName.getText().toString().equals(r.getName())) {
				Intent data = new Intent();
				Bundle b = new Bundle();
				b.putInt("routeId", -1);
				b.putInt("activeLeg", activeLeg);
				data.putExtras(b);
				nameResult = data;
				setResult(ROUTEMODIFIED, data);
				finish();
			} else {
				r.setName(routeName.getText().toString());
				// The route is marked not temporary before it is written.
				r.temp = false;
				boolean done = r.commitOnDb(this);
				if (done) {
					Intent data = new Intent();
					Bundle b = new Bundle();
					b.putInt("routeId", r.dbId);
					b.putInt("activeLeg", activeLeg);
					data.putExtras(b);
					nameResult = data;
					setResult(ROUTEMODIFIED, data);
					finish();
				} else {
					// Puts the old name back in memory so r matches what is stored.
					r.setName(oldName);
					AlertDialog.Builder alertS = new AlertDialog.Builder(this);
					alertS.setTitle(getString(R.string.error));
					alertS.setMessage(getString(R.string.alert_route_already_exist));
					alertS.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							});
					alertS.show();
				}
			}
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.backToMapButton:
			updateRouteName();
			// BACKTOMAP carries the rename's data; a missing or taken name keeps the screen
			if (isFinishing())
				setResult(BACKTOMAP, nameResult);
			break;
		case R.id.consume:
			// Both buttons open SpeedWheel with one request code, the flag choosing consumption
			// (false) or speed (true); onActivityResult tells them apart by result code.
			Intent i = new Intent(this, SpeedWheel.class);
			i.putExtra("SPEED_OR_CONSUME", false);
			startActivityForResult(i, DURATION_OR_CONSUME);
			break;
		case R.id.duration:
			i = new Intent(this, SpeedWheel.class);
			i.putExtra("SPEED_OR_CONSUME", true);
			startActivityForResult(i, DURATION_OR_CONSUME);
			break;
		case R.id.shareRoute:
			shareAction();
			break;
		}
	}

	/**
	 * Uses the same name checks as updateRouteName but never finishes. A route with an unchanged
	 * name is still committed, and a successful rename sets ROUTEMODIFIED in advance. Sharing then
	 * opens ShareActivity only if the name is valid and saved.
	 */
	private void shareAction() {
		String oldName = r.getName();
		if (routeName.getText().length() == 0) {
			AlertDialog error = Utils.buildErrorForMessage(this,
					getString(R.string.error),
					getString(R.string.alert_insert_name));
			error.show();
		} else {
			if (routeName.getText().toString().equals(r.getName())) {
				r.setName(oldName);
				r.commitOnDb(this);
			} else {
				oldName = r.getName();
				r.setName(routeName.getText().toString());
				r.temp = false;
				boolean done = r.commitOnDb(this);
				if (!done) {
					r.setName(oldName);
					AlertDialog error = Utils.buildErrorForMessage(this,
							getString(R.string.error),
							getString(R.string.alert_route_already_exist));
					error.show();
					return;
				} else {
					Intent data = new Intent();
					Bundle b = new Bundle();
					b.putInt("routeId", r.dbId);
					data.putExtras(b);
					setResult(ROUTEMODIFIED, data);
				}
			}
			Bundle b = new Bundle();
			Intent i = new Intent(this.getApplicationContext(),
					ShareActivity.class);
			// The id sent to ShareActivity is the one the activity was launched with, not r.dbId.
			Bundle extras = this.getIntent().getExtras();
			int dbId = extras.getInt("dbId");
			b.putInt("dbId", dbId);
			b.putInt("ActivityId", 0);
			i.putExtras(b);
			this.startActivity(i);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Rows are 0-based and legs 1-based, so tapping the first row makes leg 1 active; all rows
		// are then rebuilt.
		activeLeg = position + 1;
		updateRouteInfo();
	}

	/**
	 * Gives only the unit word for a leg, treating the time as seconds: 24 hours or more gives the
	 * day plural for hours/24, 1 to 23 hours the hrs string, whole minutes " mins", and under a
	 * minute an empty string.
	 */
	private String getTimeLabel(float distance) {
		float sec = Utils.getTotalTime(s, Utils.getDistance(s.distanceUnits, distance));
		long time = (long) sec;
		int hours = (int) time / 3600;
		time -= hours * 3600;
		int min = (int) time / 60;
		time -= min * 60;
		String timeLbl = "";
		if (hours > 0) {
			if (hours >= 24)
				timeLbl += getResources().getQuantityString(R.plurals.days, hours / 24);
			else
				timeLbl += getString(R.string.hrs);
		} else {
			if (min > 0) {
				timeLbl += " mins";
			} else
				timeLbl += "";
		}
		return timeLbl;
	}
	
    /**
     * The whole value is set in the big size, and getUnit below sets its text in the small size.
     */
    private SpannableString getValue(String val) {
		SpannableString v = new SpannableString(val);
		v.setSpan(new AbsoluteSizeSpan((int) bigCharSize), 0, v.length(), 0);
		return v;
	}

	private SpannableString getUnit(String u) {
		SpannableString unit = new SpannableString(u + "");
		unit.setSpan(new AbsoluteSizeSpan((int) smallCharSize), 0, unit.length(), 0);
		return unit;
	}
	
	/**
	 * 20 sp at a scaledDensity of 1.5 is 30 px.
	 */
	private float spToPixel(float sp) {
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		return sp * scaledDensity;
	}
	
	/**
	 * The thresholds are strict, so 3600 s shows "60MIN" and 86400 s shows "24H". 90061 s gives 1
	 * plus the day word, 5400 s gives "1H30M", 3660 s gives "1H01M", and 45 s gives "45SEC". The
	 * "%2d" pattern pads single digits with a space, so 5 s shows " 5SEC".
	 */
	private SpannableStringBuilder getFormattedTimeString(long time) {
        int hours = (int)time / 3600;
        int remainder = (int)time - hours * 3600;
        int min = remainder / 60;
        int sec = remainder - min * 60;
        SpannableStringBuilder b = new SpannableStringBuilder();
        if (time > 3600 * 24) {
            int daysN = hours / 24;
            String daysLabel = getResources().getQuantityString(R.plurals.days, daysN);
            b = b.append(getValue(String.valueOf(daysN)));
            b = b.append(getUnit(daysLabel));
        } else if (time > 3600) {
            b = b.append(getValue(String.valueOf(hours)));
            b = b.append(getUnit("H"));
            if (min > 0) {
                String minN = String.format(Locale.US, "%02d", min);
                b = b.append(getValue(minN));
                b = b.append(getUnit("M"));
            }
        } else if (time > 60) {
            String min2 = String.format(Locale.US, "%2d", time / 60);
            b = b.append(getValue(min2));
            b = b.append(getUnit("MIN"));
        } else {
            String sec2 = String.format(Locale.US, "%2d", time);
            b = b.append(getValue(sec2));
            b = b.append(getUnit("SEC"));

        }
        return b;
    }

    /**
     * The leg's metres in the user's unit, as getTotalDistance gives them, before asking for
     * the travel time in seconds.
     */
    private SpannableStringBuilder getTimeInfo(float distanceInMeters) {
    	float  totalTime = Utils.getTotalTime(s, Utils.getDistance(s.distanceUnits, distanceInMeters));
        long time = (long) totalTime;
        return getFormattedTimeString(time);
	}

}
