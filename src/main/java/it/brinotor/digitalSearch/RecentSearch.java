package it.brinotor.digitalSearch;

import android.util.Log;

import it.brinotor.common.NavItem;
import it.brinotor.common.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The recent searches: the search results the user chose, last chosen first, kept in a file of
 * their own. The list is read when made and written by saveItemsOnFile; getItems gives the list
 * itself, so a list shown from it follows addItem and clearItems.
 */
public class RecentSearch {

	private static final String TAG = "RecentSearch";
	private static final int MAX_ITEMS = 10;

	private final String mPath;
	private final Vector<NavItem> mItems = new Vector<NavItem>();

	public RecentSearch(String serPath) {
		mPath = serPath;
		readItems();
	}

	public Vector<NavItem> getItems() {
		return mItems;
	}

	/**
	 * The item goes first; the same place chosen before leaves its old place.
	 */
	public void addItem(NavItem item) {
		for (int i = mItems.size() - 1; i >= 0; i--) {
			NavItem old = mItems.elementAt(i);
			if (old.getName().equals(item.getName()) && old.getX() == item.getX() && old.getY() == item.getY())
				mItems.remove(i);
		}
		mItems.add(0, item);
		if (mItems.size() > MAX_ITEMS)
			mItems.setSize(MAX_ITEMS);
	}

	public void clearItems() {
		mItems.clear();
	}

	/**
	 * Each item: name, category, category id, x, y and url (empty when it has none).
	 */
	public void saveItemsOnFile() {
		File file = new File(mPath);
		file.getParentFile().mkdirs();
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try {
				out.writeInt(mItems.size());
				for (NavItem item : mItems) {
					out.writeUTF(item.getName());
					out.writeUTF(item.getCategory());
					out.writeInt(item.getCategoryId());
					out.writeInt(item.getX());
					out.writeInt(item.getY());
					out.writeUTF(item.getUrls().isEmpty() ? "" : item.getUrls().firstElement());
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "cannot write " + mPath + ": " + e.getMessage());
		}
	}

	/**
	 * The icons are found again from the category: resource ids change from a build to the next.
	 */
	private void readItems() {
		File file = new File(mPath);
		if (!file.exists())
			return;
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				int n = in.readInt();
				for (int i = 0; i < n; i++) {
					String name = in.readUTF();
					String cat = in.readUTF();
					int catId = in.readInt();
					int x = in.readInt();
					int y = in.readInt();
					String url = in.readUTF();
					int iconId = Utils.findIconIdForCat(catId, cat, Utils.getCodeFromURL(url));
					mItems.add(new NavItem(x, y, -1, name, cat, catId, url, iconId));
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "cannot read " + mPath + ": " + e.getMessage());
		}
	}
}
