package it.brinotor.common;

import android.graphics.Bitmap;

import it.brinotor.BrinotorApplication;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An object of the charts (a quick info or search result): its name, category and the urls of
 * its details in the engine. Stored, it is a favourite; its category id is kept as the sub type.
 */
public class NavItem extends GeoItems {

	private String category;
	private int categoryId;
	private int iconId;
	private int qiIndex = -1;
	private Vector<String> urls = new Vector<String>();

	public NavItem(int x, int y, int id, String name, String cat, int catId, String url, int iconId) {
		this(x, y, id, name, cat, catId, iconId);
		addURL(url);
	}

	public NavItem(int x, int y, int id, String name, String cat, int catId, int iconId) {
		super(x, y, id);
		setName(name);
		category = cat;
		categoryId = catId;
		subType = catId;
		this.iconId = iconId;
	}

	/**
	 * Empty urls are not kept.
	 */
	public void addURL(String url) {
		if (url != null && url.length() > 0)
			urls.add(url);
	}

	public Vector<String> getUrls() {
		return urls;
	}

	/**
	 * The position of the item in the quick info answer it comes from.
	 */
	public void setQIIndex(int index) {
		qiIndex = index;
	}

	public int getQIIndex() {
		return qiIndex;
	}

	@Override
	public String getCategory() {
		return category;
	}

	public int getCategoryId() {
		return categoryId;
	}

	@Override
	public int getIconId() {
		return iconId;
	}

	@Override
	protected int getType() {
		return 3;
	}

	/**
	 * The engine's icon for the item's first url; null without urls.
	 */
	public Bitmap fetchAndGetBitmap() {
		if (urls.isEmpty())
			return null;
		return BrinotorApplication.getAppConfig().getNavManager().getIconForUrl(urls.firstElement());
	}

	@Override
	protected String serialize() {
		try {
			getExtras().put("cat", category);
			getExtras().put("catId", categoryId);
			getExtras().put("urls", new JSONArray(urls));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.serialize();
	}
}
