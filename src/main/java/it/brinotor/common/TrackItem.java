package it.brinotor.common;

import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A GPS track as an item of the map, placed at the track's first point. editing is set while the
 * track is being recorded. Its points are stored in the extras: "segments", one array per
 * segment of [x, y, altitude, time] points.
 */
public class TrackItem extends GeoItems {

	public boolean editing = false;
	private final Track track;

	public TrackItem(Track track, int id) {
		super(0, 0, id);
		this.track = track;
		placeAtFirstPoint();
	}

	public Track getTrack() {
		return track;
	}

	/**
	 * The item sits at the track's first point (0, 0 while it has none).
	 */
	public void placeAtFirstPoint() {
		TrackPoint first = new TrackPoint(0, 0, 0, 0L);
		track.getFirstAndLast(first, new TrackPoint(0, 0, 0, 0L));
		setXY(first.getX(), first.getY());
	}

	@Override
	protected int getType() {
		return 4;
	}

	@Override
	protected String serialize() {
		JSONArray segments = new JSONArray();
		for (Vector<TrackPoint> points : track.getSegments()) {
			JSONArray segment = new JSONArray();
			for (TrackPoint p : points)
				segment.put(new JSONArray().put(p.getX()).put(p.getY()).put(p.getZ()).put(p.getTime()));
			segments.put(segment);
		}
		try {
			getExtras().put("segments", segments);
		} catch (JSONException e) {
			// a JSONArray value is always accepted
		}
		return getExtras().toString();
	}

	/**
	 * Reads the stored points into the track (which must be empty).
	 */
	@Override
	public void setExtras(String extras) {
		super.setExtras(extras);
		JSONArray segments = getExtras().optJSONArray("segments");
		for (int i = 0; segments != null && i < segments.length(); i++) {
			JSONArray segment = segments.optJSONArray(i);
			for (int j = 0; j < segment.length(); j++) {
				JSONArray p = segment.optJSONArray(j);
				track.insertPoint(new TrackPoint(p.optInt(0), p.optInt(1), p.optInt(2), p.optLong(3)), j == 0);
			}
		}
		placeAtFirstPoint();
	}
}
