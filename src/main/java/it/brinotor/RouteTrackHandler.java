package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;

import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.RoutesSearch2;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.SavedData;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.RouteDetailsActivity2;
import it.brinotor.quickInfo.TrackDetailsActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TrackButton;
import it.brinotor.widgets.handset.ActionSheet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * The map's route, track and distance buttons, for CommonBase.
 *
 * Route: the button offers a new route, and for the active one editing, details, reversing and
 * deleting, and the favourite routes. While a route is edited, taps on the map add waypoints;
 * save (or the route button) stores it and shows it in the route console, which follows the GPS
 * with autozoom; undo on an empty route leaves the editing. A route chosen among the favourites
 * (result 5 + "ID") becomes the active one and the map shows it whole.
 *
 * Track: NORMAL starts recording (ACTIVE), GPS fixes are added to the track; ACTIVE pauses and
 * stores it (SELECTED); SELECTED offers to resume (a new segment), the details, or to close it.
 *
 * Distance: the button shows or hides the two pins and the distance between them.
 */
public class RouteTrackHandler {

	private static final String TAG = "RouteTrackHandler";
	private static final String APP_NAME = "Marine_Europe";
	public static final int REQUEST_ROUTES = 9100;
	public static final int REQUEST_ROUTE_DETAILS = 9101;
	public static final int REQUEST_TRACK_DETAILS = 9102;
	/** The map shows a route with this much room around it. */
	private static final float ROUTE_MARGIN = 1.25f;

	private static final int NEW_ROUTE = 0, EDIT_ROUTE = 1, ROUTE_DETAILS = 2, REVERSE_ROUTE = 3, DELETE_ROUTE = 4,
			FAVOURITE_ROUTES = 5, RESUME_TRACK = 6, TRACK_DETAILS = 7, CLOSE_TRACK = 8;

	private final CommonBase base;
	private final Activity act;
	private final NMainView mainView;
	private final NOverlayView overlay;
	private final ImageButton routeButton;
	private final TrackButton trackButton;
	private final View distanceButton;
	/** The next fix starts a new segment of the track (after a pause). */
	private boolean newSegment;

	public RouteTrackHandler(CommonBase base) {
		this.base = base;
		act = base.getMainActivity();
		mainView = base.getMainView();
		overlay = mainView.getOverlayView();
		routeButton = (ImageButton) act.findViewById(R.id.routeButton);
		trackButton = (TrackButton) act.findViewById(R.id.trackButton);
		distanceButton = act.findViewById(R.id.distanceButton);

		routeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (overlay.isEditingRoute())
					saveRoute();
				else
					showRouteActions();
			}
		});
		act.findViewById(R.id.saveRoute).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveRoute();
			}
		});
		act.findViewById(R.id.undoRoute).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				overlay.disableEditing();
				closeRoute();
			}
		});
		trackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch (trackButton.getRouteState()) {
				case TrackButton.NORMAL:
					startTrack();
					break;
				case TrackButton.ACTIVE:
					pauseTrack();
					break;
				default:
					showTrackActions();
				}
			}
		});
		distanceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				overlay.togglePins();
				distanceButton.setSelected(overlay.pinsEnabled());
			}
		});
		restore();
	}

	/** The route and track that were active when the map was left. */
	private void restore() {
		SavedData saved = new SavedData(APP_NAME);
		if (!saved.stateReaded())
			return;
		if (saved.routeID > 0) {
			Route r = Route.loadRoute(saved.routeID, act);
			if (r != null)
				showInConsole(r);
		}
		if (saved.trackID > 0) {
			GeoItems item = Utils.buildGenericItemFromId(act, saved.trackID);
			if (item instanceof TrackItem) {
				showTrack((TrackItem) item);
				trackButton.setTrackState(TrackButton.SELECTED);
				newSegment = true;
			}
		}
	}

	// ---- routes ----

	private void showRouteActions() {
		Vector<ActionSheet.BaseAction> actions = new Vector<ActionSheet.BaseAction>();
		actions.add(new ActionSheet.Action(NEW_ROUTE, Route.NEWROUTE.toString()));
		if (base.activeR != null) {
			actions.add(new ActionSheet.Action(EDIT_ROUTE, Route.EDITROUTE.toString()));
			actions.add(new ActionSheet.Action(ROUTE_DETAILS, act.getString(R.string.route_action_details)));
			actions.add(new ActionSheet.Action(REVERSE_ROUTE, act.getString(R.string.route_action_reverse)));
			actions.add(new ActionSheet.RedAction(DELETE_ROUTE, Route.DELETEROUTE.toString()));
		}
		actions.add(new ActionSheet.Action(FAVOURITE_ROUTES, act.getString(R.string.route_action_favourites)));
		showActions(actions);
	}

	private void showActions(Vector<ActionSheet.BaseAction> actions) {
		ActionSheet sheet = new ActionSheet(act, actions.toArray(new ActionSheet.BaseAction[actions.size()]));
		sheet.setActionListener(actionListener);
		if (!act.isFinishing())
			sheet.show();
	}

	private final ActionSheet.OnActionClickListener actionListener = new ActionSheet.OnActionClickListener() {
		public void onClick(ActionSheet.BaseAction action) {
			Log.d(TAG, "action " + action.getName());
			switch (action.getId()) {
			case NEW_ROUTE:
				closeRoute();
				base.activeR = new Route(-1);
				mainView.setRoute(base.activeR);
				editRoute(base.activeR);
				break;
			case EDIT_ROUTE:
				editRoute(base.activeR);
				break;
			case ROUTE_DETAILS:
				Intent details = new Intent(act, RouteDetailsActivity2.class);
				details.putExtra("dbId", base.activeR.dbId);
				details.putExtra("activeleg", WayPointViewModuleNavigation.activeLegIndex);
				act.startActivityForResult(details, REQUEST_ROUTE_DETAILS);
				break;
			case REVERSE_ROUTE:
				mainView.reverseRoute();
				break;
			case DELETE_ROUTE:
				Route r = base.activeR;
				closeRoute();
				r.removeFromDb(act);
				break;
			case FAVOURITE_ROUTES:
				act.startActivityForResult(new Intent(act, RoutesSearch2.class), REQUEST_ROUTES);
				break;
			case RESUME_TRACK:
				base.activeT.editing = true;
				trackButton.setTrackState(TrackButton.ACTIVE);
				break;
			case TRACK_DETAILS:
				Intent track = new Intent(act, TrackDetailsActivity.class);
				track.putExtra("dbId", base.activeT.dbId);
				act.startActivityForResult(track, REQUEST_TRACK_DETAILS);
				break;
			case CLOSE_TRACK:
				showTrack(null);
				trackButton.setTrackState(TrackButton.NORMAL);
				break;
			}
		}
	};

	/** The route leaves the console, if it is there, and its waypoints can be added, moved and deleted. */
	private void editRoute(Route r) {
		leaveConsole();
		overlay.enableEditing(r);
		act.findViewById(R.id.routeInfoBox).setVisibility(View.VISIBLE);
		overlay.setViewsInPosition();
		routeButton.setSelected(true);
	}

	/**
	 * Stores the edited route with its waypoints and shows it in the console. A route of one point
	 * gets its start at the GPS position (or the centre of the map); an empty one is dropped.
	 */
	private void saveRoute() {
		Route r = base.activeR;
		overlay.disableEditing();
		if (r.getPoints().isEmpty()) {
			closeRoute();
			return;
		}
		r.temp = false;
		if (!r.commitOnDb(act) || !r.commitPointsOnDb(act))
			Log.w(TAG, "route " + r.getName() + " not stored");
		act.findViewById(R.id.routeInfoBox).setVisibility(View.GONE);
		showInConsole(r);
	}

	/** The route becomes the active one, in the console; with the GPS followed, autozoom keeps the ship and the next waypoint in view. */
	private void showInConsole(Route r) {
		base.activeR = r;
		mainView.setRoute(r);
		overlay.setActiveRoute(r);
		overlay.setRouteInConsole(true);
		mainView.setRouteInConsole(true);
		act.findViewById(R.id.routeInConsole).setVisibility(View.VISIBLE);
		overlay.setViewsInPosition();
		overlay.invalidate();
		routeButton.setSelected(true);
		if (NLocationManager.getInstance().isAutoCenter())
			mainView.autozoom(0, false, false);
	}

	private void leaveConsole() {
		if (overlay.getRouteInConsoleMode()) {
			overlay.setRouteInConsole(false);
			mainView.setRouteInConsole(false);
		}
		act.findViewById(R.id.routeInConsole).setVisibility(View.GONE);
	}

	/** No route on the map any more (a stored one stays stored). */
	private void closeRoute() {
		leaveConsole();
		overlay.removeActiveRoute();
		act.findViewById(R.id.routeInfoBox).setVisibility(View.GONE);
		base.activeR = null;
		mainView.setRoute(null);
		routeButton.setSelected(false);
	}

	/** The map shows the whole route, about its centre. */
	private void showWholeRoute(Route r) {
		Point[] box = r.getRouteBoundingBox();
		MapInfos extents = mainView.getMapInfos();
		// metres a screen pixel must hold for the box to fit, in map metres per pixel
		float perScreenPixel = Math.max((float) (box[1].x - box[0].x) / overlay.getWidth(),
				(float) (box[1].y - box[0].y) / overlay.getHeight()) * ROUTE_MARGIN;
		float mpp = (float) Math.max(perScreenPixel * extents.maxSide / extents.mapSize, mainView.getMinMPP());
		mainView.setCenter(r.getRouteCenter(), mpp);
	}

	// ---- tracks ----

	private void startTrack() {
		TrackItem t = new TrackItem(new Track(), -1);
		t.setName(act.getString(R.string.track_name,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
		t.editing = true;
		newSegment = false;
		showTrack(t);
		trackButton.setTrackState(TrackButton.ACTIVE);
	}

	/** Recording stops; the track is stored and stays on the map. */
	private void pauseTrack() {
		base.activeT.editing = false;
		newSegment = true;
		commitTrack();
		trackButton.setTrackState(TrackButton.SELECTED);
	}

	private void showTrackActions() {
		Vector<ActionSheet.BaseAction> actions = new Vector<ActionSheet.BaseAction>();
		actions.add(new ActionSheet.Action(RESUME_TRACK, act.getString(R.string.track_action_resume)));
		actions.add(new ActionSheet.Action(TRACK_DETAILS, act.getString(R.string.track_action_details)));
		actions.add(new ActionSheet.RedAction(CLOSE_TRACK, act.getString(R.string.track_action_close)));
		showActions(actions);
	}

	private void showTrack(TrackItem t) {
		base.activeT = t;
		mainView.setTrack(t);
		overlay.setTrack(t);
	}

	/** Stores the track being shown, with the points it has so far. */
	public void commitTrack() {
		if (base.activeT != null && base.activeT.getTrack().getPointCount() > 0 && !base.activeT.commitOnDb(act))
			Log.w(TAG, "track " + base.activeT.getName() + " not stored");
	}

	/** A fix goes into the track being recorded. */
	public void gpsUpdated(Location location) {
		TrackItem t = base.activeT;
		if (t == null || !t.editing)
			return;
		Point p = NavManager.latLongToMm(location);
		t.getTrack().insertPoint(new TrackPoint(p.x, p.y, (int) location.getAltitude(), location.getTime()), newSegment);
		newSegment = false;
		if (t.getTrack().getPointCount() == 1)
			t.placeAtFirstPoint();
		overlay.setTrack(t);
	}

	// ---- results ----

	/**
	 * A route chosen among the favourites (result 5 + "ID", from the favourite routes or the
	 * menu's favourites), and the names changed in the details.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 5 && data != null && data.hasExtra("ID")) {
			Route r = Route.loadRoute(data.getIntExtra("ID", -1), act);
			if (r == null)
				return;
			if (overlay.isEditingRoute())
				overlay.disableEditing();
			closeRoute();
			showInConsole(r);
			showWholeRoute(r);
		} else if (requestCode == REQUEST_ROUTE_DETAILS && data != null && base.activeR != null
				&& data.getIntExtra("routeId", -1) == base.activeR.dbId) {
			Route stored = Route.loadRoute(base.activeR.dbId, act);
			base.activeR.setName(stored.getName());
			base.activeR.temp = stored.temp;
		} else if (requestCode == REQUEST_TRACK_DETAILS && base.activeT != null && base.activeT.dbId > 0) {
			base.activeT.setName(Utils.buildGenericItemFromId(act, base.activeT.dbId).getName());
		}
	}
}
