package it.brinotor.myinfo;

import java.io.Serializable;

/**
 * One entry of a saved info place (MyInfoDescriptor): its type (TYPE_WIND, TYPE_WEATHER,
 * TYPE_TIDE, TYPE_CURRENT), the url of the station it shows (tide and current entries; null for
 * the others) and its place in the place's list. Two entries are equal when they show the same
 * thing: same type and same url.
 */
public class MyInfoItem implements Serializable {

	private static final long serialVersionUID = 3650254061294178143L;

	public static final int TYPE_WIND = 0;
	public static final int TYPE_WEATHER = 1;
	public static final int TYPE_TIDE = 2;
	public static final int TYPE_CURRENT = 3;

	private int type;
	private String url;
	private int order;

	public MyInfoItem(int type, String url, int order) {
		this.type = type;
		this.url = url;
		this.order = order;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public int getOrder() {
		return order;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MyInfoItem))
			return false;
		MyInfoItem other = (MyInfoItem) o;
		return type == other.type && (url == null ? other.url == null : url.equals(other.url));
	}

	@Override
	public int hashCode() {
		return type * 31 + (url == null ? 0 : url.hashCode());
	}
}
