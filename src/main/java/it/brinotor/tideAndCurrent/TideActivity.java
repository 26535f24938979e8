package it.brinotor.tideAndCurrent;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import it.brinotor.common.NavStation;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import galberio.navnetwork.NavNetworkLogger;

import it.brinotor.resources.R;
import it.brinotor.utils.MercatorPoint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A tide station (Tide): extra "TideURL" names the station in the engine, "X", "Y" are its
 * position in mercator metres ("scale", the map's scale text, comes only from the balloon).
 * Started by the map: the balloon of a tide object (category 259) and a quick info that answers
 * with "@TIDE@". Shows today's high and low waters, sun and moon, and the height every hour.
 */
public class TideActivity extends Activity {

	private static final String TAG = "TideActivity";

	private Tide mTide;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_activity);
		Bundle b = getIntent().getExtras();
		String url = b.getString("TideURL");
		Point p = new Point(b.getInt("X"), b.getInt("Y"));
		((TextView) findViewById(R.id.stationTitle)).setText(R.string.tide_station_title);
		showPosition(this, p);
		Log.d(TAG, "tide station " + url + " at " + p.x + "," + p.y);
		try {
			mTide = new Tide(url);
		} catch (RuntimeException e) {
			Log.w(TAG, "no tide station " + url);
			((TextView) findViewById(R.id.stationName)).setText(R.string.station_unknown);
			return;
		}
		Calendar today = Calendar.getInstance();
		((TextView) findViewById(R.id.stationName)).setText(mTide.getStationName());
		MercatorPoint position = new MercatorPoint();
		position.x = p.x;
		position.y = p.y;
		NavNetworkLogger.getInstance().logOpenedTideEvent(mTide.getStationName(), position);
		showDay(this, mTide, today);

		// the day's low and high waters in time order
		Tide.TideSample[][] events = mTide.getDailyEvents(today);
		Map<Long, String> byTime = new TreeMap<Long, String>();
		for (Tide.TideSample s : events[Tide.LOW_LEVEL_EVENTS])
			byTime.put(s.time, getString(R.string.tide_low, time(s.time), s.value));
		for (Tide.TideSample s : events[Tide.HIGH_LEVEL_EVENTS])
			byTime.put(s.time, getString(R.string.tide_high, time(s.time), s.value));
		((TextView) findViewById(R.id.stationEvents)).setText(lines(byTime.values()));

		// every fourth sample: one an hour
		Vector<String> hourly = new Vector<String>();
		Tide.TideSample[] samples = mTide.getDailyPrediction(today);
		for (int i = 0; i < samples.length; i += 4)
			hourly.add(getString(R.string.tide_sample, time(samples[i].time), samples[i].value));
		((TextView) findViewById(R.id.stationPrediction)).setText(lines(hourly));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTide != null)
			mTide.free();
	}

	static void showPosition(Activity a, Point p) {
		Vector<String> ll = Utils.LatLongRep(NavManager.mMtoLatLong(p));
		((TextView) a.findViewById(R.id.stationPosition)).setText(ll.elementAt(0) + "  " + ll.elementAt(1));
	}

	/**
	 * The date, the sun's and the moon's rise and set at the station and the moon's phase.
	 */
	static void showDay(Activity a, NavStation station, Calendar day) {
		((TextView) a.findViewById(R.id.stationDate)).setText(DateFormat.getDateInstance(DateFormat.FULL).format(day.getTime()));
		NavStation.RiseAndSet sun = station.getSunsetAndSunrise(day);
		NavStation.RiseAndSet moon = station.getMoonsetAndMoonrise(day);
		String phase = a.getResources().getStringArray(R.array.moon_phases)[NavStation.getMoonPhase(day)];
		((TextView) a.findViewById(R.id.stationSun)).setText(a.getString(R.string.station_sun,
				time(a, sun.riseTime), time(a, sun.setTime)));
		((TextView) a.findViewById(R.id.stationMoon)).setText(a.getString(R.string.station_moon,
				time(a, moon.riseTime), time(a, moon.setTime), phase));
	}

	static String time(long millis) {
		return new SimpleDateFormat("HH:mm").format(millis);
	}

	private static String time(Activity a, Calendar c) {
		return c == null ? a.getString(R.string.station_none) : time(c.getTimeInMillis());
	}

	static String lines(Iterable<String> lines) {
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			if (text.length() > 0)
				text.append('\n');
			text.append(line);
		}
		return text.toString();
	}
}
