package it.brinotor.common;

import android.content.Context;

import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemsView;

import org.json.JSONException;

/**
 * A marker: a named point drawn with an icon, with a description. Stored, the icon's resource
 * name and the description are kept in the extras.
 */
public class GeoIcon extends GeoItems {

	private int iconId;
	private String descr;

	public GeoIcon(int x, int y, int id, int iconId, String name, String descr) {
		super(x, y, id);
		this.iconId = iconId;
		this.descr = descr;
		setName(name);
	}

	@Override
	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	@Override
	protected int getType() {
		return 0;
	}

	@Override
	public GeoItemsView createView(Context c) {
		return new GeoIconView(c, this);
	}

	@Override
	protected String serialize() {
		try {
			getExtras().put("icon", Utils.drawableName(iconId));
			getExtras().put("descr", descr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.serialize();
	}
}
