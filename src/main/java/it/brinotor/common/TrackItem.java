package it.brinotor.common;

import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;

/**
 * A GPS track as an item of the map, placed at the track's first point. editing is set while the
 * track is being recorded.
 */
public class TrackItem extends GeoItems {

	public boolean editing = false;
	private final Track track;

	public TrackItem(Track track, int id) {
		super(0, 0, id);
		this.track = track;
		TrackPoint first = new TrackPoint(0, 0, 0, 0L);
		track.getFirstAndLast(first, new TrackPoint(0, 0, 0, 0L));
		setXY(first.getX(), first.getY());
	}

	public Track getTrack() {
		return track;
	}

	@Override
	protected int getType() {
		return 4;
	}
}
