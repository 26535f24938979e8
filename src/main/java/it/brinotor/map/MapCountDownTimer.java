package it.brinotor.map;

import android.os.CountDownTimer;

/**
 * Drives one animated pan/zoom of NMainView. The ZoomRunnable moves in ten steps whatever the
 * duration: each tick runs it with the step reached by the elapsed time, the finish runs the last
 * step and then its end (which commits the move). ended is true once the animation is over,
 * through the finish or cancelEnding; a plain cancel() stops it where it is and leaves ended
 * false.
 */
public class MapCountDownTimer extends CountDownTimer {

	private static final int STEPS = 10;

	public boolean ended;

	private final long mDuration;
	private final NMainView.ZoomRunnable mZoom;

	public MapCountDownTimer(long millisInFuture, long countDownInterval, NMainView.ZoomRunnable zoom) {
		super(millisInFuture, countDownInterval);
		mDuration = millisInFuture;
		mZoom = zoom;
	}

	public void startMapCountDownTimer() {
		ended = false;
		start();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		int step = (int) ((mDuration - millisUntilFinished) * STEPS / mDuration);
		if (step < 1)
			step = 1;
		if (step >= STEPS)
			step = STEPS - 1;
		mZoom.setCount(step);
		mZoom.run();
	}

	@Override
	public void onFinish() {
		if (ended)
			return;
		ended = true;
		mZoom.setCount(STEPS);
		mZoom.run();
		mZoom.end();
	}

	/**
	 * Stops a running animation and ends it where it is: what it has moved so far is committed.
	 */
	public void cancelEnding() {
		if (ended)
			return;
		cancel();
		ended = true;
		mZoom.end();
	}
}
