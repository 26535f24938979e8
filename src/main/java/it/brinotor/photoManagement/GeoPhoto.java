package it.brinotor.photoManagement;

import it.brinotor.common.GeoIcon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * A photo placed on the map: a marker (TYPE 1 in the Markers table) whose picture is the file
 * getPhotoPath() + ".jpg". Stored, the path and the time it was taken (milliseconds) are kept in
 * EXTENDED_INFOS under "path" and "date", beside the marker's "descr".
 */
public class GeoPhoto extends GeoIcon {

	private String photoPath;
	private long date;

	public GeoPhoto(int x, int y, int id, int iconId, String name, String descr, String photoPath, long date) {
		super(x, y, id, iconId, name, descr);
		this.photoPath = photoPath;
		this.date = date;
	}

	/**
	 * The picture's path without the ".jpg" extension.
	 */
	public String getPhotoPath() {
		return photoPath;
	}

	/**
	 * When the photo was taken, with a 24-hour clock.
	 */
	public String getDate() {
		return getDate(true);
	}

	public String getDate(boolean is24HourFormat) {
		String pattern = is24HourFormat ? "dd/MM/yyyy HH:mm" : "dd/MM/yyyy h:mm a";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(date));
	}

	@Override
	protected int getType() {
		return 1;
	}

	@Override
	protected String serialize() {
		try {
			getExtras().put("path", photoPath);
			getExtras().put("date", date);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.serialize();
	}
}
