package it.brinotor.tideAndCurrent;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import galberio.navnetwork.NavNetworkLogger;

import it.brinotor.resources.R;
import it.brinotor.utils.MercatorPoint;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A current station (Current): extra "CurrentURL" names the station in the engine, "X", "Y" are its
 * position in mercator metres ("scale", the map's scale text, comes only from the balloon).
 * Started by the map: the balloon of a current object (category 260) and a quick info that answers
 * with "@CURRENT@". Shows today's strongest floods and ebbs and slack waters, sun and moon, and the
 * stream every hour.
 */
public class CurrentActivity extends Activity {

	private static final String TAG = "CurrentActivity";

	private Current mCurrent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.station_activity);
		Bundle b = getIntent().getExtras();
		String url = b.getString("CurrentURL");
		Point p = new Point(b.getInt("X"), b.getInt("Y"));
		((TextView) findViewById(R.id.stationTitle)).setText(R.string.current_station_title);
		TideActivity.showPosition(this, p);
		Log.d(TAG, "current station " + url + " at " + p.x + "," + p.y);
		try {
			mCurrent = new Current(url);
		} catch (RuntimeException e) {
			Log.w(TAG, "no current station " + url);
			((TextView) findViewById(R.id.stationName)).setText(R.string.station_unknown);
			return;
		}
		Calendar today = Calendar.getInstance();
		((TextView) findViewById(R.id.stationName)).setText(mCurrent.getStationName());
		MercatorPoint position = new MercatorPoint();
		position.x = p.x;
		position.y = p.y;
		NavNetworkLogger.getInstance().logOpenedCurrentEvent(mCurrent.getStationName(), position);
		TideActivity.showDay(this, mCurrent, today);

		// the day's floods, ebbs and slack waters in time order
		Current.CurrentSample[][] events = mCurrent.getDailyEvents(today);
		Map<Long, String> byTime = new TreeMap<Long, String>();
		for (Current.CurrentSample s : events[Current.FLOOD_EVENTS])
			byTime.put(s.time, getString(R.string.current_flood, TideActivity.time(s.time), s.speed, s.direction));
		for (Current.CurrentSample s : events[Current.EBB_EVENTS])
			byTime.put(s.time, getString(R.string.current_ebb, TideActivity.time(s.time), s.speed, s.direction));
		for (Current.CurrentSample s : events[Current.SLACK_EVENTS])
			byTime.put(s.time, getString(R.string.current_slack, TideActivity.time(s.time)));
		((TextView) findViewById(R.id.stationEvents)).setText(TideActivity.lines(byTime.values()));

		// every fourth sample: one an hour
		Vector<String> hourly = new Vector<String>();
		Current.CurrentSample[] samples = mCurrent.getDailyPrediction(today);
		for (int i = 0; i < samples.length; i += 4)
			hourly.add(getString(R.string.current_sample, TideActivity.time(samples[i].time), samples[i].speed, samples[i].direction));
		((TextView) findViewById(R.id.stationPrediction)).setText(TideActivity.lines(hourly));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCurrent != null)
			mCurrent.free();
	}
}
