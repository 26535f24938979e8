/*
 * Helpers for unpacking article archives and making PNG thumbnails of their images, plus HTML
 * fragment templates and font-type codes. unzip streams each zip entry into a target folder,
 * skipping entries whose canonical path would fall outside it, and writes a scaled thumbnail
 * beside each extracted .png. createThumbs walks an unpacked article's image folder and builds
 * each missing thumbnail, decoding at a reduced sample size and falling back to native raw
 * decoding when Android cannot read an image. Thumbnails carry a _thumb.png suffix, which
 * createThumbs uses both to skip them and to detect ones already made.
 */
package it.brinotor.newsstand.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.common.NativeUtils;
import it.brinotor.newsstand.reader.NDFThumbsAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NDFUtils {

	/**
	 * Placeholder in XMLFOLDER to be replaced by an article folder name before the path is used.
	 */
	public static final String toSubstituteToInternalFolder = "$%FOLDER%$";
	public static final String JAVSCRIPT = "";
	public static final String XMLFOLDER = ApplicationCommonPaths.articlesPath +"/"+ toSubstituteToInternalFolder+"/toExp/document.xml";
	
	public static final String HTML_OPEN = "<html>";
	public static final String HTML_CLOSE = "</html>";
	
	public static final String HEAD_OPEN = "<head>";
	public static final String HEAD_CLOSE = "</head>";
	
	public static final String TITLE_OPEN = "<title>";
	public static final String TITLE_CLOSE = "</title>";
	
	public static final String BODY_OPEN = "<body style='font-family:Arial'>";
	public static final String BODY_CLOSE = "</body>";
	
	public static final String PAR_OPEN = "<p align = 'left'>"; 
	public static final String PAR_CLOSE = "</p>"; 
	
	public static final String U_OPEN = "<U>";
	public static final String U_CLOSE = "</U>";
	
	/**
	 * %@ in the table and link templates and %d in FONT_OPEN are placeholders to be filled before
	 * the markup is emitted.
	 */
	public static final String TABLE_OPEN = "<table border-width='2px'><tr><td %@>";
	public static final String TABLE_NEW_ROW = "</td></tr><tr><td %@>";
	public static final String TABLE_CLOSE = "</td></tr></table>"; 
	
	public static final String TABLE_ROW_OPEN = "<tr><td %@>"; 
	public static final String TABLE_ROW_CLOSE = "</td></tr>"; 

	public static final String FONT_OPEN = "<font size='%d'>"; 
	
	public static final int FONT_TYPE_TITLE = 0;
	public static final int FONT_TYPE_TESTO = 1;
	public static final int FONT_TYPE_IMAGE = 2;
	public static final int FONT_TYPE_SUBTI = 3;
	public static final int FONT_TYPE_TEXTU = 4;
	public static final int FONT_TYPE_LINKT = 5;
	public static final int FONT_TYPE_BLANK = 6;
	
	public static final String FONT_CLOSE = "</font>"; 
	public static final String RIF_OPEN = "<a href='%@'>"; 
	public static final String RIF_CLOSE = "</a>"; 
	
	/**
	 * Thumbnail bounds in pixels; unzip fits the longer side to the matching bound, while
	 * createThumbs fits it to the smaller of the two.
	 */
	public static final float THUMB_WIDTH = 200;
	public static final float THUMB_HEIGHT = 150;
	
	/**
	 * Entry names are appended to _location directly, so _location must end with a separator:
	 * "/data/art" plus "a.png" gives "/data/arta.png", which lies outside the folder and is
	 * skipped. Any exception is printed and ends extraction, leaving the entries written so far in
	 * place.
	 */
	public static void unzip(File _zipFile, String _location) {
		int size;
		byte[] buffer = new byte[16 * 1024];

		ZipInputStream zin = null;
		try
		{
			File fileDir = new File(_location);
			// mkdir creates only the last level, so the parent of _location must already exist.
			if(!fileDir.exists())  { fileDir.mkdir(); }
			zin = new ZipInputStream(new FileInputStream(_zipFile));
			ZipEntry ze = zin.getNextEntry();
			while (ze != null) 
			{
				String fileName = ze.getName();
				File unzipFile = new File(_location + fileName);
				// Entries that resolve outside the target folder, for example through "../"
				// segments, are passed over without writing.
				if (!isInsideDirectory(fileDir, unzipFile))
				{
					zin.closeEntry();
					ze = zin.getNextEntry();
					continue;
				}
				if (ze.isDirectory())
				{
					unzipFile.mkdirs();
					zin.closeEntry();
					ze = zin.getNextEntry();
					continue;
				}
				// Parent folders are created here because a file entry may arrive before, or
				// without, its directory entry.
				String unzipDirPath = unzipFile.getParent();
				if(unzipDirPath != null)
				{
					File unzipDir = new File(unzipDirPath);
					if(!unzipDir.exists()) { unzipDir.mkdirs(); }

				}

				FileOutputStream fout = new FileOutputStream(unzipFile);
				try {


				while ((size = zin.read(buffer, 0, 1024)) > -1) {
					fout.write(buffer, 0, size);
				}

				} finally {
					fout.close();
				}
				zin.closeEntry();
				// The stream is advanced before the thumbnail step so that the continue taken when
				// the PNG cannot be decoded still moves on to the next entry.
				ze = zin.getNextEntry();

				//Thumb nails
				if(unzipFile.getName().endsWith(".png"))
				{
					// Drops the four-character ".png" suffix: "img/cover.png" becomes
					// "img/cover_thumb.png" in the same folder.
					String thumb = fileName.substring(0, fileName.length()-4);
					thumb += "_thumb.png";
					File thumbFile = new File(_location + thumb);
					FileInputStream in = new FileInputStream(unzipFile);
					FileOutputStream out = null;
					try {
					Bitmap bm = BitmapFactory.decodeStream(in);
					if (bm == null) { continue; }
					out = new FileOutputStream(thumbFile);
					
					float newFloatWidth;
					float newFloatHeight;
					
					// The longer side is fitted: 800x600 gives scale 0.25 and a 200x150 thumb,
					// while 600x900 is fitted to height 150 with scale 1/6, giving 100x150.
					if(bm.getWidth() >= bm.getHeight())
					{
						newFloatWidth = THUMB_WIDTH;
						float scale = THUMB_WIDTH/bm.getWidth();
						newFloatHeight = scale * bm.getHeight();
					}
					else
					{
						newFloatHeight = THUMB_HEIGHT;
						float scale = THUMB_HEIGHT/bm.getHeight();
						newFloatWidth = scale * bm.getWidth();
					}
					
					Bitmap resizedbitmap = Bitmap.createScaledBitmap(bm, Math.round(newFloatWidth), Math.round (newFloatHeight), false);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();

					resizedbitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					stream.writeTo(out);
					
					out.flush();
					} finally {
						try {
							if (out != null) { out.close(); }
						} finally {
							in.close();
						}
					}
				}

			}
			zin.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (zin != null) {
				try { zin.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}

	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, and appends a separator to
	 * the base so a sibling such as "/a/bc" is not taken as inside "/a/b". An I/O error resolving
	 * either path propagates to the catch in unzip.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Builds thumbnails for the images of article folder _location under articlesPath; nothing
	 * happens when the images folder is missing, and each image is handled on its own, so one
	 * failure only skips that file.
	 */
	public static void createThumbs(String _location) {
		
		String path = ApplicationCommonPaths.articlesPath +"/"+ _location +"/toExp/Images/";
		
		File fw = new File(path);

		if (fw.exists())
		{
			String[] files = fw.list();
			// Files ending in _thumb.png or scaled.png are skipped, as is any image whose
			// thumbnail already exists, so repeated calls only fill in what is missing.
			for (int i = 0; i < files.length; i++)
			{
				// if file is not a thumb
				if(!files[i].endsWith("_thumb.png") && !files[i].endsWith("scaled.png")) {	
					
					// form thumb name
					String thumb = files[i].substring(0, files[i].length()-4);
					thumb += "_thumb.png";
					
					File outFile = new File(path+thumb);
					FileOutputStream out = null;
					
					// if thumb is already generated do nothing
					if(outFile.exists()) {
						continue;
					}
						
					try {
						
						File tmpFile = new File(path+files[i]);
						out = new FileOutputStream(outFile); 

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						
						// A bounds-only decode reads the size without allocating pixels; a width
						// or height of 0 means Android could not read the image, so the native
						// call supplies raw data and its size in dimension[0] and dimension[1].
						BitmapFactory.decodeFile(tmpFile.getPath(), options);
						float width1=options.outWidth;
						float height1=options.outHeight;
						
						byte[] raw = null;

						if(width1 == 0.0f || height1 == 0.0f ) {
							// GetRawData
							int[] dimension = new int[2];
							raw = NativeUtils.getRawData(tmpFile.getPath(), dimension, Math.round(THUMB_WIDTH), Math.round (THUMB_HEIGHT));
							width1 = dimension[0];
							height1 = dimension[1];
						} 

						float newFloatWidth;
						float newFloatHeight;

						float scale;

						if(width1 >= height1)
						{
							// Here the longer side is fitted to min(200, 150) = 150: a 1200x900
							// image gives scale 0.125 and a 150x113 thumb, since 112.5 rounds up.
							newFloatWidth = Math.min(THUMB_WIDTH, THUMB_HEIGHT);
							scale = newFloatWidth/width1;
							newFloatHeight = scale * height1;
						}
						else
						{
							newFloatHeight = Math.min(THUMB_WIDTH, THUMB_HEIGHT);
							scale = newFloatHeight/height1;
							newFloatWidth = scale * width1;
						}

						// Approximates 1/scale and lowers odd results to an even number: scale 0.3
						// gives round(3.33) = 3, reduced to 2, and scale 0.125 gives 8, kept; any
						// scale above about 0.67 ends at 0, which BitmapFactory decodes at full
						// size.
						int inSampleSize = Math.round(1/scale); 

						if (inSampleSize%2 != 0 ) 
							inSampleSize = inSampleSize-1;

						BitmapFactory.Options options2 = new BitmapFactory.Options();
						options2.inSampleSize = inSampleSize;

						Bitmap tmp = null;

						if(raw==null) {
							tmp = BitmapFactory.decodeFile(tmpFile.getPath(), options2);
						} else {
							tmp = NDFThumbsAdapter.cymkToRgbBitmap(raw, (int)width1, (int)height1);
						}
						
						// If the normal decode fails although bounds were read, the native path is
						// tried as a second fallback; width1 and height1 take the native size, but
						// the target size computed above is kept.
						if(tmp == null && width1>0) {
							// GetRawData
							int[] dimension = new int[2];
							raw = NativeUtils.getRawData(tmpFile.getPath(), dimension, Math.round(THUMB_WIDTH), Math.round (THUMB_HEIGHT));
							width1 = dimension[0];
							height1 = dimension[1];
							tmp = NDFThumbsAdapter.cymkToRgbBitmap(raw, (int)width1, (int)height1); 
						}
						
						// The opened output is closed and deleted so the existence check does not
						// treat it as a finished thumbnail on a later call.
						if(tmp == null) {
							out.close();
							outFile.delete();
							continue;
						}
						
						Bitmap resizedbitmap = Bitmap.createScaledBitmap(tmp, Math.round(newFloatWidth), Math.round (newFloatHeight), false);
						
						if(resizedbitmap == null) {
							out.close();
							outFile.delete();
							continue;
						}
						
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						resizedbitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						stream.writeTo(out);
						
						// Both bitmaps are recycled at once to release their pixel memory before
						// the next image is decoded.
						tmp.recycle();
						resizedbitmap.recycle();

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							if (out != null)
								out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
				}
			}
		}

	
	}

}
