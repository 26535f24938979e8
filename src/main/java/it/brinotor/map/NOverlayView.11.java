package it.brinotor.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;

import it.brinotor.CommonBase;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.WayPoint;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.WayPointView;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavigationData;
import galberio.navtrack.Point3D;
import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;
import galberio.navtrack.TrackSegment;

/**
 * ViewGroup overlaid on the map that draws routes, lift lines, the waypoint route, recorded
 * tracks, the pin-to-pin line and the GPS heading line through its CanvasView.
 */
public class NOverlayView extends ViewGroup implements
		GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener,
		View.OnTouchListener, NavGpsListener {

	Point marineRoutefirstPoint, marineRoutesecondPoint;

	private CanvasView canvasView;
	
	private GpsIconView gps;
	private NavigationData navData;

	private Vector<WayPointView> waypoints;
	private Vector<Vector<NavGeoPoint>> routePoints;
	private Vector<Vector<Point3D>> liftPoints;
	
	private Vector<Vector<Vector<Point3D>>> trackDisplayed;
	private Track track;

	// used for lift animation
	private LiftAnimator liftAnimator;

	// basic data for map
	private MapInfos mExtents;
	private float mScale;

	// temporary point/rect reused to avoid new allocations
	private Point tmpPoint;
	private Rect tmpRect;
	
	private boolean compassActivated;
	private MapInfos tmpExtents;

	private boolean invalidated;

	private boolean animateCanvas;

	public PinView pin1;
	public PinView pin2;
	public float angle;
	private boolean routeInConsole;

	/**
	 * Repeating fade for the lift lines: alphaLift goes from 255 down to 0 over the first half of
	 * each cycle, then back up to 255 over the second half.
	 */
	private class LiftAnimator extends CountDownTimer {
		private long totalTime;

		public LiftAnimator(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			totalTime = millisInFuture;
		}

		@Override
		public void onFinish() {
			// Restarts itself while liftPoints is set, so the pulse loops. Clearing liftPoints
			// stops it after the current cycle.
			if (liftPoints != null) {
				liftAnimator.start();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Example with totalTime 2000: halfTime is 1000. At 1500 ms left alpha is 127 (fading
			// out), at 1000 it is 0, at 500 it is 127 again (fading in), and at 0 it is 255.
			long halfTime = totalTime / 2;
			if (millisUntilFinished < halfTime) {
				float percentage = 1 - (((float) millisUntilFinished) / ((float) (halfTime)));
				canvasView.alphaLift = (int) (255 * (percentage));
				canvasView.invalidate();
			} else {
				float percentage = ((float) ((millisUntilFinished - halfTime)) / (float) (halfTime));
				canvasView.alphaLift = (int) (255 * (percentage));
				canvasView.invalidate();
			}

		}
	}

	private class CanvasView extends View {

		float cX, cY;
		public int alphaLift = 255;
		int xxxLeft = 0; // screen x of the last converted point
		int xxxTop = 0;// screen y of the last converted point
		float centerTX, centerTY;
		double scrollTranslX = 0, scrollTranslY = 0, multiTouchScale = 1.0;
		public int offsetX, offsetY;
		private Vector<TrackSegment> segments = new Vector<TrackSegment>();

		private Path path=new Path(), path2=new Path();
		private DashPathEffect dashpe=new DashPathEffect(new float[]{10,20}, 0);
		private Point gp = new Point();
		private Point3D p1 = new Point3D(0, 0, 0);
		private Point3D p2 = new Point3D(0, 0, 0);
		public Point gps_sp, gps_ep;
		private Paint selectedWpPaint;
		private Paint p;
	
		public CanvasView(Context context) {
			super(context);

			tmpRect = new Rect();
			gps_sp = new Point();
			gps_ep = new Point();
			selectedWpPaint = new Paint();
			selectedWpPaint.setStyle(Paint.Style.STROKE);
			selectedWpPaint.setColor(Color.BLUE);
			selectedWpPaint.setStrokeWidth(10);
			selectedWpPaint.setAntiAlias(true);
			p = new Paint();
			p.setStyle(Paint.Style.STROKE);
			p.setColor(Color.BLACK);
			p.setStrokeWidth(3);
			p.setAntiAlias(true);
			offsetX = 0;
			offsetY = 0;
			setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}

		public void multiTouchForTrack(double scrollTranslX, double scrollTranslY, double multiTouchScale,
				float centerTX, float centerTY, float cX2, float cY2) {
			this.scrollTranslX = scrollTranslX;
			this.scrollTranslY = scrollTranslY;
			this.multiTouchScale = multiTouchScale;
			this.centerTX = centerTX;
			this.centerTY = centerTY;
			this.cX = cX2;
			this.cY = cY2;
			canvasView.invalidate();
		}

		/**
		 * Clears pinch and scroll state. cX and cY are set to 0 so that updatevalue falls back to
		 * the view centre as the rotation pivot.
		 */
		public void resetOffset() {
			this.scrollTranslX = 0;
			this.scrollTranslY = 0;
			this.multiTouchScale = 1;
			this.centerTX = getWidth() / 2;
			this.centerTY = getHeight() / 2;
			this.cX = 0;
			this.cY = 0;
		}

		/**
		 * Converts map coordinates (x2, y2) to screen pixels and writes them into p and into
		 * xxxLeft/xxxTop. It applies the current pinch scale, the scroll offset and, when angle is
		 * non-zero, a rotation of angle degrees about (cX, cY).
		 */
		public void updatevalue(double x2, double y2, Point p) {
			double mpp = (mExtents.metersPerPixel / multiTouchScale);
			double scaleFactorP = (double) mExtents.mapSize / mExtents.maxSide;
			mExtents.fxyToMM(centerTX, centerTY, tmpPoint);
			int traCX = tmpPoint.x;
			int traCY = tmpPoint.y;
			int centerX = mExtents.getWest()
					+ (int) (mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP) / 2.0);
			int centerY = mExtents.getNorth()
					- (int) (mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP) / 2.0);
			int inc = (int) (mExtents.mapSize * mpp / 2.0);
			int xs = (int) (scrollTranslX * scaleFactorP * mpp);
			int ys = (int) (scrollTranslY * scaleFactorP * mpp);
			int w = (traCX - inc) - xs - (int) (((traCX - centerX) / multiTouchScale));
			int n = (traCY + inc) + ys - (int) (((traCY - centerY) / multiTouchScale));
			// tmpExtents is assigned from mExtents at the end of onDraw, so this origin shift uses
			// the extents from the previous draw.
			int originXP = w + (int) ((tmpExtents.maxSide - canvasView.getWidth()) * scaleFactorP * mpp / 2.0);
			int originYP = n - (int) ((tmpExtents.maxSide - canvasView.getHeight()) * scaleFactorP * mpp / 2.0);
			xxxLeft = (int) ((x2 - originXP) / mpp / scaleFactorP);
			// Map y grows northward and screen y grows downward, so the difference is taken as
			// origin minus point.
			xxxTop = (int) ((originYP - y2) / mpp / scaleFactorP);
			if (angle != 0) {
				// A pivot of 0 is treated as unset and replaced by the view centre.
				if (cX == 0) {
					cX = canvasView.getWidth() / 2;
				}
				if (cY == 0) {
					cY = canvasView.getHeight() / 2;
				}
				float angle2 = (float) Math.toRadians(angle);
				float anglecenterX = xxxLeft;
				float anglecenterY = xxxTop;
				float centerTX = cX;
				float centerTY = cY;

				xxxLeft = (int) (FloatMath.cos(angle2) * (anglecenterX - centerTX) - FloatMath.sin(angle2)
						* (anglecenterY - centerTY) + centerTX);
				xxxTop = (int) (FloatMath.sin(angle2) * (anglecenterX - centerTX) + FloatMath.cos(angle2)
						* (anglecenterY - centerTY) + centerTY);
			}
			p.x = xxxLeft;
			p.y = xxxTop;
		}

		/**
		 * Each section reconfigures the shared Paint p, so every section must set its own width,
		 * cap, colour and shadow before drawing.
		 */
		@Override
		public void onDraw(Canvas canvas) {
			p.setColor(Color.BLUE);
			if (animateCanvas) {
				invalidated = false;
			}
			p.setStrokeWidth(24*mScale);
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setAntiAlias(false);
			p.setShadowLayer(24*mScale/3F, 5*mScale, 2*mScale, Color.argb(100, 0, 0, 0));
			p.setARGB(120,255,0,255);
			path.reset();
			if (routePoints != null) {
				for (Vector<NavGeoPoint> seg : routePoints) {
					// Segments with fewer than two points have nothing to draw. Each remaining
					// segment opens its own subpath at k == 1, and all segments are stroked in one
					// call.
					if (seg.size() >= 2) {
						NavGeoPoint p3 = seg.get(0);
						updatevalue(p3.getX(), p3.getY(), gp);
						int oldx = gp.x, oldy = gp.y;
						for (int k = 1; k < seg.size(); k++) {
							p3 = seg.get(k);
							updatevalue(p3.getX(), p3.getY(), gp);

							int xx1 = oldx + offsetX;
							int yy1 = oldy + offsetY;
							int xx2 = gp.x + offsetX;
							int yy2 = gp.y + offsetY;
							if(k==1)path.moveTo(xx1, yy1);
							// Consecutive points that map to the same pixel add no zero-length
							// line.
							if( xx2!=xx1 || yy2!=yy1 ) path.lineTo(xx2, yy2);

							oldx = gp.x;
							oldy = gp.y;
						}
					}
				}
				canvas.drawPath(path, p);
			}
			p.setColor(Color.BLUE);
			if (animateCanvas) {
				invalidated = false;
			}
			int selectPoint = -1;
			p.clearShadowLayer();
			p.setStrokeWidth(3*mScale);
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setARGB(alphaLift, 255, 245, 0);
			path.reset();
			if (liftPoints != null) {
				for (Vector<Point3D> seg : liftPoints) {

					if (seg.size() >= 2) {
						Point3D p3 = seg.get(0);
						updatevalue(p3.getX(), p3.getY(), gp);
						int oldx = gp.x, oldy = gp.y;
						for (int k = 1; k < seg.size(); k++) {
							p3 = seg.get(k);
							updatevalue(p3.getX(), p3.getY(), gp);

							int xx1 = oldx + offsetX;
							int yy1 = oldy + offsetY;
							int xx2 = gp.x + offsetX;
							int yy2 = gp.y + offsetY;
							if(k==1)path.moveTo(xx1, yy1);
							path.lineTo(xx2, yy2);

							oldx = gp.x;
							oldy = gp.y;
						}
					}

				}
				canvas.drawPath(path, p);
			}
			if (waypoints != null) {
				p.setColor(Color.BLUE);
				if (navData != null) {
					selectPoint = navData.getTargetWPIndex();
					// Clamps the target index to the last waypoint.
					if (selectPoint >= waypoints.size()) {
						selectPoint = waypoints.size() - 1;
					}
				}
				for (int i = 0; i < waypoints.size() - 1; i++) {
					WayPointView child = waypoints.elementAt(i);
					WayPointView child2 = waypoints.elementAt(i + 1);

					updatevalue(child.getGeoItem().getX(), child.getGeoItem().getY(), marineRoutefirstPoint);
					updatevalue(child2.getGeoItem().getX(), child2.getGeoItem().getY(), marineRoutesecondPoint);
					if (i == 0)
						path.moveTo(marineRoutefirstPoint.x, marineRoutefirstPoint.y);
					path.lineTo(marineRoutesecondPoint.x, marineRoutesecondPoint.y);

					boolean lens_wp1 = child.getLens();
					boolean lens_wp2 = child2.getLens();
					Rect wp1R = getBoundsForView(child, tmpRect);
					int widthWp1=child.getWidth() / 2;
					int heigtWp1=child.getHeight() / 2;
					int widthWp2=child2.getWidth() / 2;
					int heigtWp2=child2.getHeight() / 2;
					// A waypoint in lens mode anchors the line at its full width and height
					// instead of its centre.
					if(lens_wp1){
						widthWp1=child.getWidth();
						heigtWp1=child.getHeight();
					}
					if(lens_wp2){
						widthWp2=child2.getWidth();
						heigtWp2=child2.getHeight();
					}
					int x1 = wp1R.left + widthWp1;
					int y1 = wp1R.top + heigtWp1;

					// This call is given the same tmpRect as the first, so x1 and y1 must be
					// computed before it.
					Rect wp2R = getBoundsForView(child2, tmpRect);
					int x2 = wp2R.left + widthWp2;
					int y2 = wp2R.top + heigtWp2;
					
					// Only the leg that ends at the target waypoint is highlighted, and only while
					// the route is shown in the console.
					if(routeInConsole&&((WayPoint)child2.item).getNo()==selectPoint)
					canvas.drawLine(x1, y1, x2, y2, selectedWpPaint);
				}
				canvas.drawPath(path, p);
			}
			p.setStrokeWidth(7*mScale);
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setARGB(255, 250, 225, 10);
			// getPointsInsideRect appends into trackDisplayed, so the vector is emptied on every
			// frame.
			trackDisplayed.removeAllElements();
			if (track != null&&!CommonBase.isPreview()) {
				try {
					// Thins the track to roughly one point every 12 pixels. For example, 2 metres
					// per pixel gives 24 metres.
					int minDist = (int) (mExtents.metersPerPixel * 3 * 4);
					track.getPointsInsideRect(new Point3D(mExtents.getWest(), mExtents.getSouth(), 0), new Point3D(mExtents.getEast(),
							mExtents.getNorth(), 0), minDist, trackDisplayed);
					path.reset();
					path2.reset();
					for (int i = 0; i < trackDisplayed.size(); i++) {
						Vector<Vector<Point3D>> tmp = trackDisplayed.get(i);

						for (int j = 0; j < tmp.size(); j++) {
							Vector<Point3D> data;
							TrackPoint tp;
							Point3D p3;
							data = tmp.get(j);
							if(data.size()<2)continue;
							
							path.reset();
							path2.reset();
							
							p3 = tmp.get(j).get(0);
							updatevalue(p3.getX(), p3.getY(), gp);
							int oldx = gp.x, oldy = gp.y;
							path.moveTo(gp.x, gp.y);
							for (int k = 1; k < data.size(); k++) {
								
								p3 = data.get(k);
								tp = (TrackPoint) p3;
								updatevalue(p3.getX(), p3.getY(), gp);
								
								int xx1 = oldx + offsetX;
								int yy1 = oldy + offsetY;
								int xx2 = gp.x + offsetX;
								int yy2 = gp.y + offsetY;
								
								// segments after a pause go to path2 and are not joined in path
								if(tp.isAfterPause()){
									path2.moveTo(xx1, yy1);
									path2.lineTo(xx2, yy2);									 
									path.moveTo(xx2, yy2);
								}else path.lineTo(xx2, yy2);

								oldx = gp.x;
								oldy = gp.y;
							}
							canvas.drawPath(path, p);							
							
							p.setPathEffect(dashpe);
							p.setPathEffect(null);
						}
					}
					
				} catch (ArrayStoreException e) {
					// A failure here skips only the track. The pins and the heading line below are
					// still drawn.
					Log.e("NOVERLAYVIEW", "Caught ArrayStoreException");
				}
			}
			p.setStrokeWidth(3);
			p.setColor(Color.BLACK);
			p.setStrokeCap(Paint.Cap.BUTT);

			// Only pin1's visibility is checked. pin2 is assumed to be shown whenever pin1 is.
			if (pin1.getVisibility() == View.VISIBLE) {
				updatevalue(pin1.getPoint().x, pin1.getPoint().y, gp);
				int x1 = gp.x, y1 = gp.y;
				updatevalue(pin2.getPoint().x, pin2.getPoint().y, gp);
				int x2 = gp.x, y2 = gp.y;
				canvas.drawLine(x1, y1, x2, y2, p);
			}

			if (!CommonBase.isPreview()) {
				// The pinch scale about (centerTX, centerTY) and the scroll offset are applied
				// through the canvas matrix. The heading line is therefore drawn in unscaled
				// MMToXy coordinates. restore() keeps this transform away from later drawing.
				canvas.save();
				Matrix mat = canvas.getMatrix();
				Matrix matrix = new Matrix();
				matrix.setScale((float) multiTouchScale, (float) multiTouchScale);
				matrix.preTranslate(-centerTX, -centerTY);
				matrix.postTranslate((float) (centerTX + scrollTranslX), (float) (centerTY + scrollTranslY));
				mat.preConcat(matrix);
				canvas.setMatrix(mat);
				// heading line from the gps position
				if (gps.isShown()&&gps.getSpeed()!=0&&mExtents.contains(gps.item.geoPoint)) {
					if(!compassActivated){
						p.setARGB(255,244,0,0);
					}else {
						// With the compass active the line is still drawn, but fully transparent.
						p.setARGB(0,244,0,0);
					}
					// Converts a compass bearing (clockwise from north) into a math angle
					// (counter-clockwise from east). North 0 becomes 90, and east 90 becomes 0.
					float bearing = (float) (((450.0f - gps.getBearing())) % 360);
					mExtents.MMToXy(gps.item.geoPoint, gps_sp);
					// Near 90 and 270 degrees the tangent is unbounded, so a vertical line is
					// drawn to the top or bottom edge instead.
					if (bearing > 89.95f&&bearing < 90.05f) {
						canvas.drawLine(offsetX + gps_sp.x, offsetY + gps_sp.y, offsetX + gps_sp.x, 0, p);
					} else if (bearing > 269.95&&bearing < 270.05f) {
						canvas.drawLine(offsetX + gps_sp.x, offsetY + gps_sp.y, offsetX + gps_sp.x, getHeight(), p);
					} else {
						float m = (float) Math.tan(Math.toRadians(bearing));
						if (bearing > 90 && bearing < 270)
							gps_ep.x = 0;
						else
							gps_ep.x = getWidth();
						// The line is extended to the left or right edge. The slope is negated
						// because screen y grows downward.
						gps_ep.y = (int) (-m * (gps_ep.x - gps_sp.x)) + gps_sp.y;
						canvas.drawLine(offsetX + gps_sp.x, offsetY + gps_sp.y, offsetX + gps_ep.x, offsetY + gps_ep.y, p);
					}
				}
				canvas.restore();
			}

			tmpExtents = mExtents;
		}
	}
}
