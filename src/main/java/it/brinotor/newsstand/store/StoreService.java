package it.brinotor.newsstand.store;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import it.brinotor.newsstand.lib.NDFUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The news-stand library: the articles downloaded from the store, each unpacked in a folder of
 * its own (NDFUtils.XMLFOLDER: articles/&lt;id&gt;/toExp/document.xml with its Images), listed in
 * articles/library.json. Bound by the store and library screens and the quick info list;
 * StoreActivity keeps it started while the store is open. Downloads run on a thread each and
 * report on the main thread.
 */
public class StoreService extends Service {

	private static final String TAG = "StoreService";
	private static final String LIBRARY_FILE = "library.json";

	/**
	 * One article language of the store: its id as the store names it ("en"), its English name
	 * ("English") and whether the user wants articles in it.
	 */
	public static class LanguageSetting {
		private final String mId;
		private final String mName;
		private boolean mActive;

		public LanguageSetting(String id, String name, boolean active) {
			mId = id;
			mName = name;
			mActive = active;
		}

		public boolean isActive() {
			return mActive;
		}

		public void setActive(boolean active) {
			mActive = active;
		}

		public String getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}
	}

	/**
	 * A downloaded article: its store id, name, magazine, language and when it was downloaded
	 * (ms).
	 */
	public static class LibraryEntry {
		public int id;
		public String name;
		public String magazine;
		public String language;
		public long date;
	}

	public interface DownloadListener {
		void onArticleDownloaded(LibraryEntry entry);

		void onArticleDownloadFailed(int articleId);
	}

	public class StoreServiceBinder extends Binder {
		public StoreService getService() {
			return StoreService.this;
		}
	}

	private final IBinder mBinder = new StoreServiceBinder();
	private final List<LibraryEntry> mLibrary = new ArrayList<LibraryEntry>();
	private final List<Integer> mDownloading = new ArrayList<Integer>();
	private Handler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler();
		loadLibrary();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** The folder of the downloaded articles. */
	public static File getArticlesFolder() {
		return getArticleFolder(0).getParentFile();
	}

	/** The folder article id is unpacked in. */
	public static File getArticleFolder(int id) {
		return new File(getDocumentPath(id)).getParentFile().getParentFile();
	}

	/** The document of article id (its text, as NDF XML). */
	public static String getDocumentPath(int id) {
		return NDFUtils.XMLFOLDER.replace(NDFUtils.toSubstituteToInternalFolder, String.valueOf(id));
	}

	public boolean isArticleDownloaded(int id) {
		return getArticleById(id) != null;
	}

	public boolean isArticleDownloading(int id) {
		return mDownloading.contains(id);
	}

	/** The library's entry of article id, or null when it is not downloaded. */
	public LibraryEntry getArticleById(int id) {
		for (LibraryEntry e : mLibrary) {
			if (e.id == id)
				return e;
		}
		return null;
	}

	/** The downloaded articles, in the order they were downloaded. */
	public List<LibraryEntry> getLibrary() {
		return new ArrayList<LibraryEntry>(mLibrary);
	}

	/** Removes article id from the library and deletes its files. */
	public void deleteArticle(int id) {
		LibraryEntry e = getArticleById(id);
		if (e == null)
			return;
		mLibrary.remove(e);
		saveLibrary();
		deleteTree(getArticleFolder(id));
	}

	/**
	 * Downloads the article (a store article object: id, name, magazine_name, language) as its
	 * NDF archive (StoreConstants.getSingleArticleUrl), unpacks it, makes the thumbnails of its
	 * images and adds it to the library; then tells listener on the main thread.
	 */
	public void downloadArticle(JSONObject article, final DownloadListener listener) {
		final LibraryEntry entry = new LibraryEntry();
		entry.id = article.optInt("id");
		entry.name = article.optString("name");
		entry.magazine = article.optString("magazine_name");
		entry.language = article.optString("language", "en");
		if (isArticleDownloading(entry.id))
			return;
		mDownloading.add(entry.id);
		new Thread(new Runnable() {
			public void run() {
				final boolean ok = fetch(entry);
				mHandler.post(new Runnable() {
					public void run() {
						mDownloading.remove(Integer.valueOf(entry.id));
						if (ok) {
							LibraryEntry old = getArticleById(entry.id);
							if (old != null)
								mLibrary.remove(old);
							mLibrary.add(entry);
							saveLibrary();
							listener.onArticleDownloaded(entry);
						} else {
							listener.onArticleDownloadFailed(entry.id);
						}
					}
				});
			}
		}, "article " + entry.id).start();
	}

	/** Download thread: GET the archive, unpack it. */
	private boolean fetch(LibraryEntry entry) {
		File folder = getArticleFolder(entry.id);
		File zip = new File(getArticlesFolder(), entry.id + ".zip");
		try {
			String url = StoreConstants.getSingleArticleUrl(entry.id, StoreUtils.getToken(), entry.language);
			HttpResponse response = StoreUtils.executeGetRequest(url, null);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, "article " + entry.id + ": HTTP " + response.getStatusLine().getStatusCode());
				response.getEntity().consumeContent();
				return false;
			}
			zip.getParentFile().mkdirs();
			InputStream in = response.getEntity().getContent();
			OutputStream out;
			try {
				out = new FileOutputStream(zip);
			} catch (IOException e) {
				in.close();
				throw e;
			}
			try {
				byte[] buffer = new byte[16 * 1024];
				int n;
				while ((n = in.read(buffer)) > 0)
					out.write(buffer, 0, n);
			} finally {
				out.close();
				in.close();
			}
			final int id = entry.id;
			mHandler.post(new Runnable() {
				public void run() {
					LibraryEntry old = getArticleById(id);
					if (old != null) {
						mLibrary.remove(old);
						saveLibrary();
					}
				}
			});
			deleteTree(folder);
			NDFUtils.unzip(zip, folder.getPath() + "/");
			if (!new File(getDocumentPath(entry.id)).exists()) {
				Log.e(TAG, "article " + entry.id + ": no document in the archive");
				deleteTree(folder);
				return false;
			}
			NDFUtils.createThumbs(String.valueOf(entry.id));
			entry.date = System.currentTimeMillis();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "article " + entry.id + ": " + e);
			return false;
		} finally {
			zip.delete();
		}
	}

	private void loadLibrary() {
		mLibrary.clear();
		File f = new File(getArticlesFolder(), LIBRARY_FILE);
		if (!f.exists())
			return;
		try {
			InputStream in = new FileInputStream(f);
			byte[] data = new byte[(int) f.length()];
			int read = 0;
			try {
				while (read < data.length) {
					int n = in.read(data, read, data.length - read);
					if (n < 0)
						break;
					read += n;
				}
			} finally {
				in.close();
			}
			JSONArray array = new JSONArray(new String(data, 0, read, "UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				LibraryEntry e = new LibraryEntry();
				e.id = o.getInt("id");
				e.name = o.optString("name");
				e.magazine = o.optString("magazine");
				e.language = o.optString("language");
				e.date = o.optLong("date");
				mLibrary.add(e);
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot read the library: " + e);
		} catch (JSONException e) {
			Log.e(TAG, "bad library file: " + e);
		}
	}

	private void saveLibrary() {
		JSONArray array = new JSONArray();
		try {
			for (LibraryEntry e : mLibrary) {
				JSONObject o = new JSONObject();
				o.put("id", e.id);
				o.put("name", e.name);
				o.put("magazine", e.magazine);
				o.put("language", e.language);
				o.put("date", e.date);
				array.put(o);
			}
			File f = new File(getArticlesFolder(), LIBRARY_FILE);
			f.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(f);
			try {
				out.write(array.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (JSONException e) {
			Log.e(TAG, "cannot write the library: " + e);
		} catch (IOException e) {
			Log.e(TAG, "cannot write the library: " + e);
		}
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children)
				deleteTree(c);
		}
		f.delete();
	}
}
