package it.brinotor.myinfo;

import android.content.Context;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.resources.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * The saved info places ("Wind & tides" locations), kept in order in one serialized file
 * (appPath/myInfos.ser). Each manager reads the file when it is made and writes it on every
 * change, so managers made later see the changes.
 */
public class MyInfosManager {

	private static final String TAG = "MyInfosManager";
	private static final String FILE_NAME = "myInfos.ser";

	private final Context mContext;
	private Vector<MyInfoDescriptor> mLocations;

	public MyInfosManager(Context context) {
		mContext = context;
		load();
	}

	private File getFile() {
		return new File(ApplicationCommonPaths.appPath, FILE_NAME);
	}

	@SuppressWarnings("unchecked")
	private void load() {
		mLocations = new Vector<MyInfoDescriptor>();
		File f = getFile();
		if (!f.exists())
			return;
		try {
			FileInputStream fin = new FileInputStream(f);
			try {
				ObjectInputStream in = new ObjectInputStream(fin);
				mLocations = (Vector<MyInfoDescriptor>) in.readObject();
			} finally {
				fin.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot read " + f + ": " + e);
		}
	}

	private void save() {
		File f = getFile();
		f.getParentFile().mkdirs();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
			try {
				out.writeObject(mLocations);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + f + ": " + e);
		}
	}

	public int getLocationSize() {
		return mLocations.size();
	}

	public MyInfoDescriptor getLocation(int index) {
		return mLocations.elementAt(index);
	}

	public void removeLocation(int index) {
		mLocations.remove(index);
		save();
	}

	/** Adds a place after the others; returns its index. */
	public int addLocation(MyInfoDescriptor d) {
		mLocations.add(d);
		save();
		return mLocations.size() - 1;
	}

	public void setLocation(int index, MyInfoDescriptor d) {
		mLocations.set(index, d);
		save();
	}

	/** Moves the place at from to index to; the places between shift by one. */
	public void moveLocation(int from, int to) {
		mLocations.add(to, mLocations.remove(from));
		save();
	}

	/**
	 * A name no saved place has yet: "Location 1", "Location 2", ... (the first one free).
	 */
	public String findName() {
		for (int n = 1;; n++) {
			String name = mContext.getString(R.string.info_default_location_name, n);
			boolean used = false;
			for (MyInfoDescriptor d : mLocations) {
				if (name.equals(d.getName())) {
					used = true;
					break;
				}
			}
			if (!used)
				return name;
		}
	}
}
