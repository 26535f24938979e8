package it.brinotor.widgets;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.resources.R;

/**
 * The blue title bar of the app's screens (layout menu_title_bar): a left button (Map) or a back
 * button in the same place, the title, and a right button. Every part starts hidden and shows up
 * when it is set. A layout may include the bar itself (id titleBar); otherwise createHandler puts
 * one above the activity's content. closeHandler balances the title once the bar is laid out.
 */
public class TitleBarHandler {

	private Activity mActivity;
	private ViewGroup mTitleBar;

	private TitleBarHandler(Activity activity, ViewGroup titleBar) {
		mActivity = activity;
		mTitleBar = titleBar;
	}

	/**
	 * The handler of activity's title bar; to be called after setContentView. Null when the
	 * activity has no content to put the bar above.
	 */
	public static TitleBarHandler createHandler(Activity activity) {
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.titleBar);
		if (bar == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			if (content == null || content.getChildCount() == 0)
				return null;
			View screen = content.getChildAt(0);
			content.removeView(screen);
			LinearLayout column = new LinearLayout(activity);
			column.setOrientation(LinearLayout.VERTICAL);
			bar = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.menu_title_bar, column, false);
			column.addView(bar);
			column.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			content.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return new TitleBarHandler(activity, bar);
	}

	public void setTitle(int strId) {
		setTitle(mActivity.getString(strId));
	}

	public void setTitle(String title) {
		TextView text = (TextView) mTitleBar.findViewById(R.id.titleText);
		text.setText(title);
		text.setVisibility(View.VISIBLE);
	}

	/**
	 * The left button takes the place of the back button.
	 */
	public void setLeftButton(int strId, View.OnClickListener listener) {
		mTitleBar.findViewById(R.id.titleBackButton).setVisibility(View.GONE);
		setButton(R.id.titleLeftButton, strId, listener);
	}

	/**
	 * The back button takes the place of the left button.
	 */
	public void setBackButton(int strId, View.OnClickListener listener) {
		mTitleBar.findViewById(R.id.titleLeftButton).setVisibility(View.GONE);
		setButton(R.id.titleBackButton, strId, listener);
	}

	public void setRightButton(int strId, View.OnClickListener listener) {
		setButton(R.id.titleRightButton, strId, listener);
	}

	/**
	 * Hides whatever stands on the left: the left button and the back button.
	 */
	public void hideLeftButton() {
		mTitleBar.findViewById(R.id.titleLeftButton).setVisibility(View.GONE);
		mTitleBar.findViewById(R.id.titleBackButton).setVisibility(View.GONE);
	}

	/**
	 * Keeps the right button's place (INVISIBLE), so the title does not move.
	 */
	public void hideRightButton() {
		mTitleBar.findViewById(R.id.titleRightButton).setVisibility(View.INVISIBLE);
	}

	public void showRightButton() {
		mTitleBar.findViewById(R.id.titleRightButton).setVisibility(View.VISIBLE);
	}

	/**
	 * Ends the set-up: the title is balanced once the bar is laid out, and the handler lets go of
	 * the activity.
	 */
	public void closeHandler() {
		if (mTitleBar != null)
			mTitleBar.post(new OnPostRunnable(mTitleBar));
		mActivity = null;
		mTitleBar = null;
	}

	private void setButton(int id, int strId, View.OnClickListener listener) {
		Button button = (Button) mTitleBar.findViewById(id);
		button.setText(strId);
		button.setOnClickListener(listener);
		button.setVisibility(View.VISIBLE);
	}

	/**
	 * Run on a laid-out title bar: pads the title on the side of the narrower buttons, so that it
	 * stays centred on the bar whatever stands at its sides (e.g. a wide Back and no right button).
	 */
	public static class OnPostRunnable implements Runnable {

		private final ViewGroup mBar;

		public OnPostRunnable(ViewGroup titleBar) {
			mBar = titleBar;
		}

		public void run() {
			View title = mBar.findViewById(R.id.titleText);
			if (title == null)
				return;
			int left = width(R.id.titleLeftButton) + width(R.id.titleBackButton);
			int right = width(R.id.titleRightButton);
			title.setPadding(Math.max(0, right - left), title.getPaddingTop(), Math.max(0, left - right),
					title.getPaddingBottom());
		}

		private int width(int id) {
			View v = mBar.findViewById(id);
			return v == null || v.getVisibility() == View.GONE ? 0 : v.getWidth();
		}
	}
}
