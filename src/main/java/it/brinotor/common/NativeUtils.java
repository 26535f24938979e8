/*
 * Declares static methods that are implemented in native code. Callers get back raw bytes, int
 * arrays, a path string or a success flag.
 */
package it.brinotor.common;

public class NativeUtils {
	public static native byte[] getRawData(String fileName, int[] oPLen, int imageSize, int flip);
	public static native int[] getJpegInfo(String fileName);
	public static native String  getTileDownloadPath(String BaseDir, String fileName);
	public static native boolean unzip(final String zipFilePath, String rootUnZipDir, String password);
}
