package it.brinotor.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import it.brinotor.BrinotorApplication;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

/**
 * Wind overlay of the main map, a child of NMainView laid out over the whole map. NMainView moves
 * and scales it with the pinch and pan transformation; the compass rotation comes through
 * setRotate, applied here around the centre of the view. Each wind is drawn as its icon at its
 * position, turned to the wind direction.
 *
 * Off until showHour: then the forecast of that hour for the area shown comes from the store
 * server (GET /wind), again whenever the map shows another area.
 */
public class WindViewController extends View {

	/** One wind value at a position. angle is in degrees, speed in knots. */
	public static class WindInfo {
		public float latitude;
		public float longitude;
		public float speed;
		public float angle;
		/** Direction as N, NE, E... */
		public String nswe;
		public Drawable icon;
		/** Screen position of the last draw, without rotation. */
		int x;
		int y;
	}

	/** Told of each forecast answered: the run start (millis), its hours and the hour shown. */
	public interface OnForecastListener {
		void onForecast(long runStart, int[] hours, int hour);
	}

	private static final String TAG = "WindViewController";
	private static final String[] NSWE = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

	private Vector<WindInfo> mWinds = new Vector<WindInfo>();
	private float mRotate = 0;
	private final Point mMM = new Point();
	private final Handler mHandler = new Handler();
	private boolean mActive;
	/** The forecast hour shown, -1 for the hour now. */
	private int mHour = -1;
	/** The area and hour of the last request. */
	private String mRequested;
	private OnForecastListener mListener;

	public WindViewController(Context context) {
		super(context);
	}

	public WindViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnForecastListener(OnForecastListener listener) {
		mListener = listener;
	}

	/** Shows the forecast of the hour (hours after the run start; -1 the hour now). */
	public void showHour(int hour) {
		mActive = true;
		mHour = hour;
		load();
	}

	/** Compass azimuth of the map, in degrees. */
	public void setRotate(float azimuth) {
		mRotate = azimuth;
	}

	/**
	 * Called when a pan or pinch has been committed to the map: the positions are taken again from
	 * the new extents, and the winds of the new area asked.
	 */
	public void resetScroll() {
		load();
		invalidate();
	}

	private MapInfos getExtents() {
		return getParent() instanceof NMainView ? ((NMainView) getParent()).getMapInfos() : null;
	}

	/** Asks the server for the winds of the area shown, unless they were asked already. */
	private void load() {
		MapInfos extents = getExtents();
		if (!mActive || extents == null)
			return;
		Location sw = NavManager.mMtoLatLong(new Point(extents.getWest(), extents.getSouth()));
		Location ne = NavManager.mMtoLatLong(new Point(extents.getEast(), extents.getNorth()));
		final String query = String.format(Locale.US, "north=%.4f&south=%.4f&east=%.4f&west=%.4f%s", ne.getLatitude(),
				sw.getLatitude(), ne.getLongitude(), sw.getLongitude(), mHour >= 0 ? "&hour=" + mHour : "");
		if (query.equals(mRequested))
			return;
		mRequested = query;
		new Thread(new Runnable() {
			public void run() {
				request(query);
			}
		}, "Wind forecast").start();
	}

	/**
	 * On its own thread: reads the answer (run|start|hours|hour, then lat|lon|direction|speed a
	 * line) and hands it to the UI thread, unless a newer request was made meanwhile.
	 */
	private void request(final String query) {
		HttpURLConnection conn = null;
		try {
			if (!GetToken.GETTOKENINSTANCE.isValid())
				GetToken.GETTOKENINSTANCE.refreshToken();
			conn = (HttpURLConnection) new URL(BrinotorApplication.getAppConfig().getBaseURL() + "/wind?token="
					+ GetToken.GETTOKENINSTANCE.getToken() + "&" + query).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("status " + conn.getResponseCode());
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String[] run = in.readLine().split("\\|");
			final long runStart = Long.parseLong(run[1]);
			String[] list = run[2].split(",");
			final int[] hours = new int[list.length];
			for (int i = 0; i < list.length; i++)
				hours[i] = Integer.parseInt(list[i]);
			final int hour = Integer.parseInt(run[3]);
			final Vector<WindInfo> winds = new Vector<WindInfo>();
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split("\\|");
				WindInfo wi = new WindInfo();
				wi.latitude = Float.parseFloat(f[0]);
				wi.longitude = Float.parseFloat(f[1]);
				wi.angle = Float.parseFloat(f[2]);
				wi.speed = Float.parseFloat(f[3]);
				wi.nswe = NSWE[Math.round(wi.angle / 45) % 8];
				wi.icon = getResources().getDrawable(wi.speed < 10 ? R.drawable.wind_light : wi.speed < 20 ? R.drawable.wind_moderate
						: wi.speed < 30 ? R.drawable.wind_fresh : R.drawable.wind_strong);
				winds.add(wi);
			}
			in.close();
			mHandler.post(new Runnable() {
				public void run() {
					if (!query.equals(mRequested))
						return;
					mWinds = winds;
					if (mHour < 0)
						mRequested = query + "&hour=" + hour;
					mHour = hour;
					if (mListener != null)
						mListener.onForecast(runStart, hours, hour);
					invalidate();
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "wind forecast not loaded: " + e);
			mHandler.post(new Runnable() {
				public void run() {
					if (query.equals(mRequested))
						mRequested = null;
				}
			});
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * The wind whose icon holds the point x, y (view coordinates without the map rotation), or
	 * null.
	 */
	public WindInfo getWindInfo(int x, int y) {
		WindInfo found = null;
		int best = Integer.MAX_VALUE;
		for (WindInfo wi : mWinds) {
			int half = (wi.icon != null) ? Math.max(wi.icon.getIntrinsicWidth(), wi.icon.getIntrinsicHeight()) / 2 : 20;
			int dx = x - wi.x;
			int dy = y - wi.y;
			if (Math.abs(dx) <= half && Math.abs(dy) <= half && dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				found = wi;
			}
		}
		return found;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		MapInfos extents = getExtents();
		load();
		if (extents == null || mWinds.isEmpty()) return;
		Point xy = new Point();
		canvas.save();
		canvas.rotate(mRotate, getWidth() / 2, getHeight() / 2);
		for (WindInfo wi : mWinds) {
			int[] mm = NavManager.syncLatLongToMm(wi.latitude, wi.longitude);
			mMM.set(mm[0], mm[1]);
			extents.MMToXy(mMM, xy);
			wi.x = xy.x;
			wi.y = xy.y;
			if (wi.icon == null || !extents.contains(mMM)) continue;
			int w = wi.icon.getIntrinsicWidth() / 2;
			int h = wi.icon.getIntrinsicHeight() / 2;
			canvas.save();
			// The icon points where the wind goes, opposite to where it comes from.
			canvas.rotate(wi.angle + 180, xy.x, xy.y);
			wi.icon.setBounds(xy.x - w, xy.y - h, xy.x + w, xy.y + h);
			wi.icon.draw(canvas);
			canvas.restore();
		}
		canvas.restore();
	}
}
