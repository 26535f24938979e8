package it.brinotor.map;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import com.talbenor.widget.Baloon;
import com.talbenor.widget.BaloonBase;
import com.talbenor.widget.LateralBaloon;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemsView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.LiftPinView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.TrackPinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.resources.R;
import java.text.NumberFormat;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navtrack.Point3D;
import galberio.navtrack.Track;

public class NOverlayView extends ViewGroup implements GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, NavGpsListener {

	private CanvasView canvasView;
	private TrackPinView trackPinView;

	public LiftPinView liftPinStart;
	public LiftPinView liftPinEnd;

	public PinView pin1, pin2;

	private LiftPinView route1, route2;
	private UgcSight viewFinder, stillViewFinder;

	private View scaleText;
	private TrackItem activeTrack;

	private int distanceUnits;
	private View scaleLine;

	public double offsetX, offsetY;
	public float angle;

	private Track track;
	private boolean inSightEnabled;
	private boolean isPlayback;

	private Vector<GeoIconView> markers;
	private Route currentRoute;
	private Vector<WayPointView> waypoints;
	
	private boolean compassActivated;

	SingleAppMainView mSingleAppMainView;
	private NumberFormat nf;
	Point pinPoint;
	private boolean animateCanvas;
	private int wp_height;
	private int wp_width;
	private boolean invalidated;
	private BaloonBase baloonDistance;
	private GpsIconView gps;
	private Rect tmpRect;

	View scaleSightsLine;
	private boolean isArticleShown;
	private boolean skiIsShowing;
	private boolean isTidePinEnabled, isCurrentPinEnabled;
	private LiftAnimator liftAnimator;
	private BaloonBase baloonWayPoint;
	private LateralBaloon baloonRoute;
	private MapInfos mExtents;
	private double scaleFactor;

	private Baloon baloon;
	private Vector<Vector<Point3D>> liftPoints;

	private Vector<Vector<NavGeoPoint>> routePoints;

	private void recalculate() {
		// Example: mapSize 512 and maxSide 1024 give scaleFactor 0.5. A width of 800 then moves
		// originX east by (1024 - 800) * 0.5 / 2 = 56 times metersPerPixel.
		scaleFactor = (double) mExtents.mapSize / mExtents.maxSide;

		mExtents.originX = mExtents.getWest() + (int) ((mExtents.metersPerPixel)
				* ((mExtents.maxSide - getWidth()) * scaleFactor) / 2.0);
		mExtents.originY = mExtents.getNorth() - (int) ((mExtents.metersPerPixel)
				* ((mExtents.maxSide - getHeight()) * scaleFactor) / 2.0);

		// This makes getBoundsForView derive bounds from geo points instead of the views' current
		// bounds.
		invalidated = true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Balloons take the full overlay bounds only when the size or position changed.
		if (changed) {
			baloonDistance.layout(l, t, r, b);
			baloonWayPoint.layout(l, t, r, b);
			baloon.layout(l, t, r, b);
			baloonRoute.layout(l, t, r, b);
			if (liftPinStart != null) {
				BaloonBase b1 = liftPinStart.getBaloon();
				if (b1 != null) {
					b1.layout(l, t, r, b);
				}
			}
			if (liftPinEnd != null) {
				BaloonBase b1 = liftPinEnd.getBaloon();
				if (b1 != null) {
					b1.layout(l, t, r, b);
				}
			}
			if (route1 != null) {
				BaloonBase b1 = route1.getBaloon();
				if (b1 != null) {
					b1.layout(l, t, r, b);
				}
			}
			if (route2 != null) {
				BaloonBase b1 = route2.getBaloon();
				if (b1 != null) {
					b1.layout(l, t, r, b);
				}
			}
		}

		Log.i("NOVERLAYVIEW", "NOverlay onLay");
		// recalculate runs first so setViewsInPosition sees the new origin and the invalidated
		// flag.
		recalculate();
		setViewsInPosition();

		canvasView.layout(l, t, r, b);
		mSingleAppMainView.layout(l, t, r, b);
		wp_width = r - l / 12;
		wp_height = b - t / 12;

		if (wp_width < wp_height) {
			wp_height = wp_width;
		} else {
			wp_width = wp_height;
		}
	}

	public String doQuickInfo(int xi, int yi) {
		String res = "";

		Point p;
		// If either coordinate is 0, the view center is used instead.
		if (xi != 0 && yi != 0) {
			p = new Point(xi, yi);
		} else {
			p = new Point(getWidth() / 2, getHeight() / 2);
		}
		// Click for POIs
		for (int i = 0; i < markers.size(); i++) {
			GeoIconView item = markers.elementAt(i);
			item.getHitRect(tmpRect);
			if (tmpRect.contains(p.x, p.y)) {
				// Only markers with a positive dbId are reported.
				if (item.item.dbId > 0) {
					res += item.item.dbId + "|";
				}
			}
		}

		if (activeTrack != null && activeTrack.getTrack().getPointCount() > 1) {
			try {
				Vector<Vector<Vector<Point3D>>> segments = new Vector<Vector<Vector<Point3D>>>();
				track.getPointsInsideRect(new Point3D(mExtents.getWest(),
						mExtents.getSouth(), 0), new Point3D(
						mExtents.getEast(), mExtents.getNorth(), 0), 10L,
						segments);
				boolean found = false;
				for (Vector<Vector<Point3D>> allShapes : segments) {
					for (Vector<Point3D> vector : allShapes) {
						int lineSize = vector.size();
						if (lineSize >= 2) {
							Point3D p3 = vector.get(0);
							Point gp = new Point();
							mExtents.MMToXy(p3, gp);
							int oldx = gp.x;
							int oldy = gp.y;
							for (int k = 1; k < lineSize; k++) {
								p3 = vector.get(k);
								mExtents.MMToXy(p3, gp);
								// found is ORed, so once set it stays true. The break only leaves
								// the current shape loop.
								found = (found || Utils.isPointNearSegment(p,
										new Point(oldx, oldy), gp));
								oldx = gp.x;
								oldy = gp.y;
							}
							if (found) {
								break;
							}
						}
					}
				}
				if (found) {
					if (activeTrack.dbId > 0) {
						res += activeTrack.dbId + "|";
					} else {
						// -2 marks a hit on an active track that has no positive dbId.
						res += -2 + "|";
					}
				}
			} catch (ArrayStoreException e) {
				Log.e("NOVERLAYVIEW", "Caught ArrayStoreException");
			}
		}

		if (currentRoute != null) {
			// CLICK for ROUTES
			boolean found = false;
			Point tmpA = new Point();
			Point tmpB = new Point();
			// Waypoints are tested in consecutive pairs. Fewer than two means no test.
			for (int i = 0; i < waypoints.size() - 1; i++) {
				WayPointView wp1 = waypoints.elementAt(i);
				WayPointView wp2 = waypoints.elementAt(i + 1);
				Rect wp1R = getBoundsForView(wp1, tmpRect);
				int x1 = wp1R.left + wp1.getWidth() / 2;
				int y1 = wp1R.top + wp1.getHeight() / 2;

				// wp1R and wp2R are the same tmpRect, so x1 and y1 must be read before this call
				// overwrites it.
				Rect wp2R = getBoundsForView(wp2, tmpRect);
				int x2 = wp2R.left + wp2.getWidth() / 2;
				int y2 = wp2R.top + wp2.getHeight() / 2;
				tmpA.x = x1;
				tmpA.y = y1;
				tmpB.x = x2;
				tmpB.y = y2;
				found = Utils.isPointNearSegment(p, tmpA, tmpB);
				if (found) {
					break;
				}
			}
			if (found) {
				res += currentRoute.dbId + "|";
			}
		}
		// Ids are joined with "|" and always end with -1, e.g. "12|-2|-1", or just "-1" when
		// nothing is hit.
		return res + -1;
	}

	/**
	 * Returns null when no route segment is near p.
	 */
	private NavGeoPoint checkIfRouteIntersectPoint(Point p) {
		NavGeoPoint intersect = null;
		boolean found = false;
		Point gp = new Point();
		if (routePoints != null) {
			for (int i = 0; i < routePoints.size(); i++) {
				Vector<NavGeoPoint> seg = routePoints.elementAt(i);
				int lineSize = seg.size();
				if (lineSize >= 2) {
					NavGeoPoint p3 = seg.get(0);
					canvasView.updatevalue(p3.getX(), p3.getY(), gp);
					int oldx = gp.x;
					int oldy = gp.y;
					for (int k = 1; k < lineSize; k++) {
						p3 = seg.get(k);
						canvasView.updatevalue(p3.getX(), p3.getY(), gp);
						int xx1 = oldx;
						int yy1 = oldy;
						int xx2 = gp.x;
						int yy2 = gp.y;
						found = Utils.isPointNearSegment(p, new Point(xx1, yy1),
								new Point(xx2, yy2));
						if (found) {
							int idx = k - 1;
							// this is the segment
							i = routePoints.size();
							k = lineSize;
							// These coordinates are replaced right after by the point
							// nearestPointOnLine returns, converted from screen to map units by
							// xyToMM.
							intersect = new NavGeoPoint(p3.getX(), p3.getY());
							NavGeoPoint firstElement = seg.firstElement();
							NavGeoPoint next = idx <= 0 ? seg.lastElement()
									: seg.elementAt(idx);
							Point src = nearestPointOnLine(firstElement, next,
									p, true);
							Point dst = new Point();
							mExtents.xyToMM(src, dst);
							intersect.setCoords(dst.x, dst.y);
						}
					}

				}
			}
		}
		return intersect;
	}

	/**
	 * Lift points and their animation are cleared together with the balloon, and the tag is reset.
	 */
	public void hideBaloon() {
		liftPoints = null;
		liftAnimator.cancel();
		baloon.setVisibility(View.INVISIBLE);
		baloon.setTag(null);
	}

	public void hideBaloonDistance() {
		baloonDistance.setVisibility(View.INVISIBLE);
	}

	public boolean isDistanceVisible() {
		return baloonDistance.getVisibility() == View.VISIBLE;
	}

	public boolean isBallonVisible() {
		return (baloon != null && baloon.getVisibility() == View.VISIBLE);
	}

	/**
	 * Lays every child at its bounds shifted by offsetX and offsetY, truncated to int.
	 */
	public void setViewsInPosition() {
		Rect tmp;
		if (waypoints != null) {
			for (int i = 0; i < waypoints.size(); i++) {
				// Waypoints become children on first positioning. The parent check stops them
				// being added twice, which addView rejects.
				if (waypoints.elementAt(i).getParent() != this) {
					addView(waypoints.elementAt(i));
				}
				tmp = getBoundsForView(waypoints.elementAt(i), tmpRect);
				waypoints.elementAt(i).layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY, tmp.right + (int) offsetX,
						tmp.bottom + (int) offsetY);
				waypoints.elementAt(i).invalidate();
			}
		}
		if (markers != null) {
			for (int i = 0; i < markers.size(); i++) {
				tmp = getBoundsForView(markers.elementAt(i), tmpRect);
				markers.elementAt(i).layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
						tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
				markers.elementAt(i).invalidate();
			}
		}
		tmp = getBoundsForView(pin1, tmpRect);
		pin1.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		pin1.invalidate();
		tmp = getBoundsForView(pin2, tmpRect);
		pin2.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		pin2.invalidate();
		tmp = getBoundsForView(route1, tmpRect);
		route1.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		route1.invalidate();
		tmp = getBoundsForView(route2, tmpRect);
		route2.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		route2.invalidate();

		setPinInPosition(baloonDistance, pinPoint, pin1.getHeight() / 2);

		tmp = getBoundsForView(viewFinder, tmpRect);
		viewFinder.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		viewFinder.invalidate();
		tmp = getBoundsForView(stillViewFinder, tmpRect);
		stillViewFinder.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		tmp = getBoundsForView(liftPinStart, tmpRect);
		liftPinStart.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		if (liftPinStart != null
				&& liftPinStart.getVisibility() == View.VISIBLE) {
			// setPinInPosition runs with invalidated forced true, and the earlier value is put
			// back so the rest of this pass is unchanged.
			boolean inv = invalidated;
			invalidated = true;
			BaloonBase endBaloon = liftPinStart.getBaloon();
			setPinInPosition(endBaloon, liftPinStart.getPoint(),
					liftPinStart.getHeight() / 2);
			invalidated = inv;
		}
		tmp = getBoundsForView(liftPinEnd, tmpRect);
		liftPinEnd.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
				tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		if (liftPinEnd != null && liftPinEnd.getVisibility() == View.VISIBLE) {
			boolean inv = invalidated;
			invalidated = true;
			BaloonBase endBaloon = liftPinEnd.getBaloon();
			setPinInPosition(endBaloon, liftPinEnd.getPoint(),
					liftPinEnd.getHeight() / 2);
			invalidated = inv;
		}

		if (isPlayback) {
			tmp = getBoundsForView(trackPinView, tmpRect);
			trackPinView.layout(tmp.left + (int) offsetX, tmp.top + (int) offsetY,
					tmp.right + (int) offsetX, tmp.bottom + (int) offsetY);
		}
		if (baloonRoute != null && baloonRoute.getVisibility() == VISIBLE) {
			boolean inv = invalidated;
			invalidated = true;
			// baloonRoute's tag holds its anchor Point.
			Point pos = (Point) baloonRoute.getTag();
			setPinInPosition(baloonRoute, pos, 0);
			invalidated = inv;
		}

		stillViewFinder.invalidate();
		canvasView.invalidate();
		// Offsets are used once per pass. With invalidated false, getBoundsForView returns current
		// bounds until the next recalculate.
		offsetX = offsetY = 0;
		invalidated = false;

		if (nf == null) {
			nf = NumberFormat.getInstance();
		}
		if (isTidePinEnabled || isCurrentPinEnabled) {
			setTideAndCurrentPinsInPosition();
		}
		if (isArticleShown || skiIsShowing) {
			setArticlePinsInPosition();
		}
		if (isBallonVisible()) {
			setBaloonInPosition();
		}
		updateScaleLine();
		animateCanvas = false;
	}

	public void updateScaleLine() {
		if (scaleLine != null) {
			float scale = getContext().getResources().getDisplayMetrics().density;
			int scaleLineW = (int) (64 * scale);
			double metersPerPixelBwRect;
			int west = mExtents.getWest();
			int east = mExtents.getEast();
			// Midpoint written as east plus half the difference.
			int centerX = east + (west - east) / 2;
			int north = mExtents.getNorth();
			int south = mExtents.getSouth();
			int centerY = south + (north - south) / 2;

			float mapFactor = (float) mExtents.maxSide / mExtents.mapSize;

			// Example: density 2 gives 128 px, so the half is 64. With metersPerPixel 10 and
			// mapFactor 2, each end is 320 from the center.
			metersPerPixelBwRect = scaleLineW / 2 * mExtents.metersPerPixel
					/ mapFactor;

			final TextView distance = (TextView) scaleText;
			int x1 = (int) (centerX - metersPerPixelBwRect);
			int x2 = (int) (centerX + metersPerPixelBwRect);

			// wrap the ends around the map's horizontal extent
			if (x1 < -20038300) {
				x1 = (int) (x1 + 40076600);
			}
			if (x1 > 20038300) {
				x1 = (int) (x1 - 40076600);
			}
			if (x2 < -20038300) {
				x2 = (int) (x2 + 40076600);
			}
			if (x2 > 20038300) {
				x2 = (int) (x2 - 40076600);
			}

			String di = Utils.getDistance(distanceUnits, x1, centerY, x2, centerY);
			// The main scale text is left alone while inSight is enabled. The sights line is
			// always updated.
			if (!inSightEnabled) {
				distance.setText(di);
				distance.invalidate();
			}
			if (scaleSightsLine != null) {
				TextView scaleSightsLineTv = (TextView) scaleSightsLine;
				scaleSightsLineTv.setText("");
				scaleSightsLineTv.setText(di);
				scaleSightsLineTv.invalidate();
			}
		}
	}

	public void showBaloon() {
		baloon.setVisibility(VISIBLE);
	}

	/**
	 * Computes the screen bounds of a geo item view: its current bounds when
	 * the layout is not invalidated, otherwise the bounds derived from its geo
	 * point, rotated around the view center by the map angle.
	 * 
	 * @param b
	 * @param out
	 * @return out
	 */
	private Rect getBoundsForView(GeoItemsView b, Rect out) {

		if (!invalidated) {
			out.set(b.getLeft(), b.getTop(), b.getRight(), b.getBottom());
		} else {
			Point geoPoint = b.getPoint();
			// Screen y grows as geo y shrinks, so the top is measured down from originY.
			int newLeft = (int) ((geoPoint.x - mExtents.originX)
					/ mExtents.metersPerPixel / scaleFactor);
			int newTop = (int) ((mExtents.originY - geoPoint.y)
					/ mExtents.metersPerPixel / scaleFactor);

			// The view is centered on its point using suggested minimum size. An odd width of 11
			// moves left by 5 and keeps the right edge 11 further on.
			newLeft -= b.getSuggestedMinimumWidth() / 2;
			int newRight = newLeft + b.getSuggestedMinimumWidth();

			newTop -= b.getSuggestedMinimumHeight() / 2;
			int newBottom = newTop + b.getSuggestedMinimumHeight();
			out.set(newLeft, newTop, newRight, newBottom);
			if (angle != 0) {
				float angle2 = (float) Math.toRadians(angle);
				int anglecenterX = out.left + (out.right - out.left) / 2;
				int anglecenterY = out.top + (out.bottom - out.top) / 2;
				int centerTX = getWidth() / 2;
				int centerTY = getHeight() / 2;
				// Rotates the view center about the view's middle by angle degrees. At 90, a point
				// 100 px right of center ends up 100 px below it.
				int newCenterX = (int) (centerTX + ((anglecenterX - centerTX)
						* FloatMath.cos(angle2) - (anglecenterY - centerTY)
						* FloatMath.sin(angle2)));
				int newCenterY = (int) (centerTY + ((anglecenterX - centerTX)
						* FloatMath.sin(angle2) + (anglecenterY - centerTY)
						* FloatMath.cos(angle2)));
				int halfSideX = (out.right - out.left) / 2;
				int halfSideY = (out.bottom - out.top) / 2;
				Log.i("NOVERLAYVIEW", " newCenterX " + newCenterX
						+ " newCenterY " + newCenterY);

				out.set(newCenterX - halfSideX, newCenterY - halfSideY,
						newCenterX + halfSideX, newCenterY + halfSideY);
			}
		}
		return out;
	}

	public void toggleGpsIcon(boolean compass) {
		compassActivated = compass;
		// The compass icon always starts at bearing 0.
		if (compass) {
			gps.setIconId(R.drawable.compass);
			gps.setBearing(0);
		} else {
			gps.setIconId(R.drawable.gps);
		}
	}

	/**
	 * Only animates each child from its current to its target bounds over 500 ms. The layout
	 * itself is not changed here.
	 */
	private void doAnimation() {
		Log.i("NOVERLAYVIEW", "OVERLAY ANIMATION");
		if (waypoints != null) {
			for (int i = 0; i < waypoints.size(); i++) {
				Rect tmp = getBoundsForView(waypoints.elementAt(i), tmpRect);
				TranslateAnimation tr = new TranslateAnimation(0,
						tmp.left - waypoints.elementAt(i).getLeft(), 0, tmp.top
								- waypoints.elementAt(i).getTop());
				tr.setDuration(500);
				waypoints.elementAt(i).startAnimation(tr);
			}
		}
		for (int i = 0; i < markers.size(); i++) {
			// Every marker is animated except the gps icon while it is invisible.
			if (gps.getVisibility() != View.INVISIBLE
					|| !markers.elementAt(i).equals(gps)) {
				Rect tmp = getBoundsForView(markers.elementAt(i), tmpRect);
				TranslateAnimation tr = new TranslateAnimation(0, tmp.left
						- markers.elementAt(i).getLeft(), 0, tmp.top
						- markers.elementAt(i).getTop());
				tr.setDuration(500);
				markers.elementAt(i).startAnimation(tr);
			}
		}

		if (pin1.getVisibility() == View.VISIBLE) {
			Rect tmp = getBoundsForView(pin1, tmpRect);
			TranslateAnimation tr = new TranslateAnimation(0, tmp.left
					- pin1.getLeft(), 0, tmp.top - pin1.getTop());
			tr.setDuration(500);
			pin1.startAnimation(tr);
			tmp = getBoundsForView(pin2, tmpRect);
			TranslateAnimation tr1 = new TranslateAnimation(0, tmp.left
					- pin2.getLeft(), 0, tmp.top - pin2.getTop());
			tr1.setDuration(500);
			pin2.startAnimation(tr1);
		}

		if (viewFinder.getVisibility() == VISIBLE) {
			Rect tmp;
			tmp = getBoundsForView(viewFinder, tmpRect);
			TranslateAnimation tr = new TranslateAnimation(0, tmp.left
					- viewFinder.getLeft(), 0, tmp.top - viewFinder.getTop());
			tr.setDuration(500);
			viewFinder.startAnimation(tr);
			tmp = getBoundsForView(stillViewFinder, tmpRect);
			TranslateAnimation tr1 = new TranslateAnimation(0, tmp.left
					- stillViewFinder.getLeft(), 0, tmp.top
					- stillViewFinder.getTop());
			tr1.setDuration(500);
			stillViewFinder.startAnimation(tr1);
		}

		doTidesAndCurrentAnimation();
		// A zero-length animation with fillAfter on the overlay itself, matching the 500 ms of the
		// children.
		TranslateAnimation tr1 = new TranslateAnimation(0, 0, 0, 0);
		tr1.setDuration(500);
		tr1.setFillAfter(true);
		startAnimation(tr1);
	}

}
