package it.brinotor.weather;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import it.brinotor.resources.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The time bar of the wind forecast, at the bottom of the map above the scale: it shows the day and time of the
 * forecast on the map. A tap on the time opens the bar (MODE_OPEN) with a slider over the hours of
 * the forecast, another closes it. While the bar is open the touches belong to the bar and the map
 * ignores them. Built without a wind view, there is no bar (the map without the wind forecast).
 */
public class WindBarController implements WindViewController.OnForecastListener, View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	public static final int MODE_CLOSED = 0;
	public static final int MODE_OPEN = 1;

	private int mMode = MODE_CLOSED;
	private WindViewController mWinds;
	private TextView mTime;
	private SeekBar mSeek;
	private long mRunStart;
	private int[] mHours;
	private final SimpleDateFormat mFormat = new SimpleDateFormat("EEE HH:mm", Locale.getDefault());

	public WindBarController() {
	}

	/** Adds the bar over the map of the activity and shows the winds of the hour now. */
	public WindBarController(Activity act, WindViewController winds) {
		mWinds = winds;
		View bar = LayoutInflater.from(act).inflate(R.layout.wind_bar, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		// above the scale line
		params.bottomMargin = (int) (40 * act.getResources().getDisplayMetrics().density);
		((ViewGroup) act.findViewById(R.id.mapContainer)).addView(bar, params);
		mTime = (TextView) bar.findViewById(R.id.windBarTime);
		mSeek = (SeekBar) bar.findViewById(R.id.windBarSeek);
		mTime.setOnClickListener(this);
		mSeek.setOnSeekBarChangeListener(this);
		winds.setOnForecastListener(this);
		winds.showHour(-1);
	}

	public int getMode() {
		return mMode;
	}

	public void onForecast(long runStart, int[] hours, int hour) {
		mRunStart = runStart;
		mHours = hours;
		mSeek.setMax(hours.length - 1);
		for (int i = 0; i < hours.length; i++)
			if (hours[i] == hour)
				mSeek.setProgress(i);
		showTime(hour);
	}

	private void showTime(int hour) {
		mTime.setText(mFormat.format(new Date(mRunStart + hour * 3600000L)));
	}

	/** The time opens or closes the bar. */
	public void onClick(View v) {
		mMode = mMode == MODE_OPEN ? MODE_CLOSED : MODE_OPEN;
		mSeek.setVisibility(mMode == MODE_OPEN ? View.VISIBLE : View.GONE);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && mHours != null) {
			showTime(mHours[progress]);
			mWinds.showHour(mHours[progress]);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
