package it.brinotor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap loading helpers.
 */
public class BitmapHelper {

	/**
	 * Decodes the image file and scales it to targetWidth pixels, keeping its proportions. Large
	 * files are sub-sampled while decoding, so no more memory than needed is used. A width of 0 or
	 * less gives the image at its own size; an unreadable file gives null.
	 */
	public static Bitmap scaleBitmap(String path, int targetWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;

		int sampleSize = 1;
		if (targetWidth > 0) {
			while (options.outWidth / (sampleSize * 2) >= targetWidth)
				sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null || targetWidth <= 0 || bitmap.getWidth() == targetWidth)
			return bitmap;

		int targetHeight = Math.max(1, Math.round(bitmap.getHeight() * (float) targetWidth / bitmap.getWidth()));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
		if (scaled != bitmap)
			bitmap.recycle();
		return scaled;
	}
}
