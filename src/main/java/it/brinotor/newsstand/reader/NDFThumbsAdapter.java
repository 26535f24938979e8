package it.brinotor.newsstand.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

/**
 * The thumbnails of an article's images (the "_thumb.png" files NDFUtils makes), for the
 * reader's strip. Also turns the CMYK pixels the native image reader gives into a bitmap.
 */
public class NDFThumbsAdapter extends BaseAdapter {

	private final Context mContext;
	private final List<File> mThumbs;
	private final int mSize;

	public NDFThumbsAdapter(Context context, List<File> thumbs) {
		mContext = context;
		mThumbs = thumbs;
		mSize = (int) (80 * context.getResources().getDisplayMetrics().density);
	}

	public int getCount() {
		return mThumbs.size();
	}

	public Object getItem(int position) {
		return mThumbs.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = (ImageView) convertView;
		if (view == null) {
			view = new ImageView(mContext);
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			view.setLayoutParams(new Gallery.LayoutParams(mSize, mSize));
		}
		view.setImageBitmap(BitmapFactory.decodeFile(mThumbs.get(position).getPath()));
		return view;
	}

	/**
	 * A bitmap of w x h from raw, 4 bytes a pixel (C, M, Y, K, 0 = none); null when raw is
	 * shorter than that.
	 */
	public static Bitmap cymkToRgbBitmap(byte[] raw, int w, int h) {
		if (raw == null || w <= 0 || h <= 0 || raw.length < w * h * 4)
			return null;
		int[] colors = new int[w * h];
		for (int i = 0; i < colors.length; i++) {
			int c = raw[i * 4] & 0xff;
			int m = raw[i * 4 + 1] & 0xff;
			int y = raw[i * 4 + 2] & 0xff;
			int k = raw[i * 4 + 3] & 0xff;
			int r = (255 - c) * (255 - k) / 255;
			int g = (255 - m) * (255 - k) / 255;
			int b = (255 - y) * (255 - k) / 255;
			colors[i] = Color.rgb(r, g, b);
		}
		return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
	}
}
