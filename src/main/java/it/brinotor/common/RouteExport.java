package it.brinotor.common;

import android.location.Location;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.nativelib.NavManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a route as a KMZ file (a zip holding doc.kml): one placemark per waypoint and the route
 * as a line.
 */
public class RouteExport {

	/**
	 * info holds two texts for each leg, in order: its distance and its bearing; they describe the
	 * placemark where the leg starts. The file is route_<id>.kmz in the debug folder; returns its
	 * path.
	 */
	public static String routeExportKmz(Vector<WayPoint> points, Vector<String> info, String id) throws IOException {
		StringBuilder placemarks = new StringBuilder();
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < points.size(); i++) {
			Location l = NavManager.mMtoLatLong(points.get(i).getPoint());
			String coordinates = String.format(Locale.US, "%.6f,%.6f,0", l.getLongitude(), l.getLatitude());
			placemarks.append("<Placemark><name>").append(points.get(i).getNo()).append("</name>");
			if (i < points.size() - 1)
				placemarks.append("<description>").append(escape(info.get(2 * i))).append(" ")
						.append(escape(info.get(2 * i + 1))).append("</description>");
			placemarks.append("<Point><coordinates>").append(coordinates).append("</coordinates></Point></Placemark>\n");
			line.append(coordinates).append(' ');
		}
		File dir = new File(ApplicationCommonPaths.debug);
		dir.mkdirs();
		File kmz = new File(dir, "route_" + id + ".kmz");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz));
		try {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			Writer w = new OutputStreamWriter(zip, "UTF-8");
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			w.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Route</name>\n");
			w.write(placemarks.toString());
			w.write("<Placemark><name>Route</name><LineString><coordinates>" + line.toString().trim()
					+ "</coordinates></LineString></Placemark>\n");
			w.write("</Document></kml>\n");
			w.flush();
			zip.closeEntry();
		} finally {
			zip.close();
		}
		return kmz.getAbsolutePath();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
