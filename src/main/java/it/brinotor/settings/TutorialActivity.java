/*
 * Shows a swipeable gallery of tutorial images with previous and next arrows and a done button.
 * onCreate fills the gallery from an inner adapter over five drawables. With at least two images,
 * it registers this activity for the arrows, the done button and selection changes; with fewer, it
 * hides the navigator. onItemSelected keeps arrow and done visibility in step with the current
 * position, while onClick moves the selection by one or closes the screen. The inner gallery turns
 * each fling into a single left or right key step, so a swipe moves one image at a time.
 */
package it.brinotor.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.osm.R;

public class TutorialActivity extends Activity
		implements
			View.OnClickListener,
			AdapterView.OnItemSelectedListener {
	private TutorialGallery imgGallery;
	private TutorialImageAdapter imgAdapter;
	private Button doneButton;
	private ImageView btnPrevious, btnNext;
	private RelativeLayout tutorialNavigator;
	/**
	 * Read once in onCreate; onClick and onItemSelected treat galleryCount - 1 as the last
	 * position.
	 */
	private int galleryCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_page);
		setRequestedOrientation(1);

		imgGallery = (TutorialGallery) findViewById(R.id.tutorial_gallery);
		doneButton = (Button) findViewById(R.id.tutorial_doneButton);

		imgAdapter = new TutorialImageAdapter(this);
		imgGallery.setAdapter(imgAdapter);

		tutorialNavigator = (RelativeLayout) findViewById(R.id.tutorial_navigator);

		// Must come after setAdapter, because the gallery counts through its adapter; with the
		// five drawables this is 5.
		galleryCount = imgGallery.getCount();

		// With fewer than two images no listener is set, and btnPrevious and btnNext stay null.
		if (galleryCount < 2) {
			tutorialNavigator.setVisibility(View.INVISIBLE);
		} else {
			btnPrevious = (ImageView) findViewById(R.id.tutorial_imgPrevious);
			btnPrevious.setOnClickListener(this);
			// Hidden at start because the first position has nothing before it.
			btnPrevious.setVisibility(View.INVISIBLE);

			btnNext = (ImageView) findViewById(R.id.tutorial_imgNext);
			btnNext.setOnClickListener(this);

			imgGallery.setOnItemSelectedListener(this);
			doneButton.setOnClickListener(this);
		}
	}

	public void onClick(View v) {
		if (imgGallery != null) {
			// At position 0 Previous does nothing, and at galleryCount - 1 (4 with five images)
			// Next does nothing.
			int selectedItem = imgGallery.getSelectedItemPosition();

			if (v.equals(doneButton))
				finish();
			else if (v.equals(btnPrevious) && selectedItem > 0)
				imgGallery.setSelection(selectedItem - 1, true);
			else if (v.equals(btnNext) && selectedItem < galleryCount - 1)
				imgGallery.setSelection(selectedItem + 1, true);
		}
	}

	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// Example with five images: position 0 hides Previous, positions 1 to 3 show both arrows
		// and hide Done, and position 4 hides Next and shows Done in its place.
		if (position == 0) {
			btnPrevious.setVisibility(View.INVISIBLE);
		} else {
			btnPrevious.setVisibility(View.VISIBLE);
		}

		if (position == galleryCount - 1) {
			btnNext.setVisibility(View.INVISIBLE);
			doneButton.setVisibility(View.VISIBLE);
		} else {
			doneButton.setVisibility(View.INVISIBLE);
			btnNext.setVisibility(View.VISIBLE);
		}
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}

	private static class TutorialGallery extends Gallery {

		/**
		 * The two-argument constructor is the one used when the view is inflated from a layout.
		 */
		public TutorialGallery(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		// override the onFling method in order to manage manually the
		// onKeyDown event
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			int kEvent;

			// Applies a 300 ms animation to the step that follows.
			setAnimationDuration(300);

			// A finger moving right maps to DPAD_LEFT (previous image), otherwise to DPAD_RIGHT
			// (next). Returning true consumes the fling, so the default fling scrolling does not
			// run.
			if (e2.getX() > e1.getX()) {
				kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
			} else {
				kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
			}
			onKeyDown(kEvent, null);
			return true;
		}

	}

	private class TutorialImageAdapter extends BaseAdapter {

		private Context mContext;

		/**
		 * Display order of the tutorial images; a gallery position is an index into this array.
		 */
		private final Integer[] mImageIds = {
				R.drawable.tutorial_01,
				R.drawable.tutorial_02,
				R.drawable.tutorial_03,
				R.drawable.tutorial_04,
				R.drawable.tutorial_05
		};

		public TutorialImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return mImageIds.length;
		}

		public Object getItem(int position) {
			return null;
		}

		/**
		 * An item's id is its drawable resource id, while getItem returns null.
		 */
		public long getItemId(int position) {
			return mImageIds[position];
		}

		/**
		 * Each call builds a new ImageView, and FIT_XY stretches the image to fill the gallery
		 * cell regardless of its aspect ratio.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView img = new ImageView(mContext);
			img.setImageResource(mImageIds[position]);
			img.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
			img.setScaleType(ImageView.ScaleType.FIT_XY);

			return img;
		}

	}
}
