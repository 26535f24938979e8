/*
 * Shows a stored track's details and lets the user rename it. onCreate loads the item for extra
 * "dbId", finishes at once when it is not a TrackItem, fills the name field and calls
 * showTrackInfo. showTrackInfo asks the track for its points grouped as segments of runs and adds
 * up distance and time between consecutive points of a run. Both ways out, BACK in onKeyDown and
 * the map button in onClick, go through saveName, which keeps the screen open when the name is
 * empty or cannot be stored.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import galberio.navtrack.Point3D;
import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;

import it.brinotor.common.GeoItems;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * A stored track (extra "dbId"): its name, which can be changed, its length and sailed time (the
 * ways across pauses left out), its start and its number of points. BACK saves a new name and
 * returns RENAMED + "markerId" (RESULT_CANCELED when nothing changed); the map button saves it too
 * and returns BACKTOMAP.
 */
public class TrackDetailsActivity extends Activity implements View.OnClickListener {

	/**
	 * Set on BACK only when the name really changed; the caller finds the track's dbId in
	 * "markerId".
	 */
	public static final int RENAMED = 1;
	public static final int BACKTOMAP = 2;

	/**
	 * Stays null when onCreate finished early because dbId did not name a track; onKeyDown tests
	 * it so BACK then behaves as usual.
	 */
	private TrackItem trackItem;
	private EditText trackName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_track_details);
		int dbId = getIntent().getExtras().getInt("dbId");
		GeoItems item = Utils.buildGenericItemFromId(this, dbId);
		if (!(item instanceof TrackItem)) {
			finish();
			return;
		}
		trackItem = (TrackItem) item;

		trackName = (EditText) findViewById(R.id.trackNameEditText);
		trackName.setText(trackItem.getName());
		findViewById(R.id.trackBackToMapButton).setOnClickListener(this);
		showTrackInfo(trackItem.getTrack());
	}

	private void showTrackInfo(Track track) {
		float metres = 0;
		long sailed = 0;
		// -1 means no point seen yet; it stays so for a track without points, and the start field
		// then shows "--".
		long start = -1;
		Vector<Vector<Vector<Point3D>>> segments = new Vector<Vector<Vector<Point3D>>>();
		// The rectangle spans the whole int range on both axes, so no point lies outside it;
		// segments is filled as segments, then runs, then points.
		track.getPointsInsideRect(new Point3D(Integer.MIN_VALUE, Integer.MIN_VALUE, 0),
				new Point3D(Integer.MAX_VALUE, Integer.MAX_VALUE, 0), 0, segments);
		for (Vector<Vector<Point3D>> runs : segments) {
			for (Vector<Point3D> run : runs) {
				for (int i = 0; i < run.size(); i++) {
					TrackPoint b = (TrackPoint) run.get(i);
					// The first point met sets the start time, even though it adds no leg itself.
					if (start < 0)
						start = b.getTime();
					// The first point of a run and a point after a pause have no leg before them,
					// so the gap is not counted. Example: points at 0 s, 60 s, then 600 s (after a
					// pause) and 660 s give 60 + 60 = 120 s sailed, not 660 s.
					if (i == 0 || b.isAfterPause())
						continue;
					TrackPoint a = (TrackPoint) run.get(i - 1);
					metres += NavManager.syncGetDistance(a.getX(), a.getY(), b.getX(), b.getY());
					// Times are milliseconds: start becomes a Date and sailed is divided by 1000
					// for formatDuration.
					sailed += b.getTime() - a.getTime();
				}
			}
		}

		((TextView) findViewById(R.id.trackLengthValue)).setText(
				Utils.getDistanceText(metres, SettingsData.getInstance(this)));
		((TextView) findViewById(R.id.trackDurationValue)).setText(formatDuration(sailed / 1000));
		((TextView) findViewById(R.id.trackStartValue)).setText(start < 0 ? "--"
				: DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(start)));
		((TextView) findViewById(R.id.trackPointsValue)).setText(String.valueOf(track.getPointCount()));
	}

	/**
	 * "2h 05m" from an hour up, "12m 30s" below.
	 */
	private static String formatDuration(long seconds) {
		// Example: 7530 s is 2 hours and (7530 % 3600) / 60 = 330 / 60 = 5 minutes, so "2h 05m";
		// 750 s has no hour and gives "12m 30s".
		long hours = seconds / 3600;
		long min = (seconds % 3600) / 60;
		if (hours > 0)
			return String.format(Locale.US, "%dh %02dm", hours, min);
		return String.format(Locale.US, "%dm %02ds", min, seconds % 60);
	}

	/**
	 * Saves a changed name. False (with an error shown) when the name is empty or cannot be
	 * stored; otherwise true, and renamed tells whether it changed.
	 */
	private boolean saveName(boolean[] renamed) {
		// The text is not trimmed, so a name of spaces alone passes the empty check.
		String name = trackName.getText().toString();
		if (name.length() == 0) {
			Utils.buildErrorForMessage(this, getString(R.string.error), getString(R.string.alert_insert_name)).show();
			return false;
		}
		// renamed is a one-slot out parameter, so callers get both the success flag and the change
		// flag.
		renamed[0] = !name.equals(trackItem.getName());
		if (renamed[0]) {
			// The old name is kept so that a failed commit leaves the item as it was; the error
			// shown says a track of that name already exists.
			String oldName = trackItem.getName();
			trackItem.setName(name);
			if (!trackItem.commitOnDb(this)) {
				trackItem.setName(oldName);
				Utils.buildErrorForMessage(this, getString(R.string.error),
						getString(R.string.route_track_already_exist)).show();
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && trackItem != null) {
			boolean[] renamed = new boolean[1];
			// Returning true consumes BACK, so the screen stays open and the user can fix the
			// name.
			if (!saveName(renamed))
				return true;
			// With no change no result is set, and the caller sees RESULT_CANCELED.
			if (renamed[0]) {
				Intent data = new Intent();
				data.putExtra("markerId", trackItem.dbId);
				setResult(RENAMED, data);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.trackBackToMapButton) {
			// The change flag is not needed here: BACKTOMAP is returned whether or not the name
			// changed.
			if (!saveName(new boolean[1]))
				return;
			setResult(BACKTOMAP);
			finish();
		}
	}
}
