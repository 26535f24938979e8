/*
 * Hosts the newsstand store as an activity group with five tabs (top, categories, magazines,
 * nearby, search). Each tab keeps a stack of child entries. The top entry of the selected tab is
 * started through the LocalActivityManager, and its window fills the content frame. onCreate
 * starts StoreService and builds each stack with a root intent; if a connection exists, it wires
 * the tab buttons and reopens the tab index that onPause saved in shared preferences.
 * pushActivityOn, replaceLastActivityIn and popActivityFrom move within a tab, and onNewIntent
 * routes notification taps and keyword searches to child screens.
 */
package it.brinotor.newsstand.store;

import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NLocationManager;
import it.brinotor.hd.TranslucentActivityGroup;
import it.brinotor.map.MapInfos;
import it.brinotor.map.SavedData;
import it.brinotor.newsstand.NewsStandActivity;
import it.brinotor.resources.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends TranslucentActivityGroup implements
		View.OnClickListener {

	private static final String TAG = "StoreActivity";
	/**
	 * Extra keys set on tab root intents: the tab's index and the id to use for details screens
	 * opened from it.
	 */
	public static final String TAB_INDEX_EXTRA = "tab_index_extra";
	public static final String TAB_ACTIVITY_ID_EXTRA = "tab_activity_id_extra";
	public static final String ARTICLE_DETAILS_FROM_TOP_ACTIVITY_ID = "ARTICLE_DETAILS_FROM_TOP";
	public static final String ARTICLE_DETAILS_FROM_CATEGORIES_ACTIVITY_ID = "ARTICLE_DETAILS_FROM_CATEGORIES";
	public static final String ARTICLE_DETAILS_FROM_MAGAZINES_ACTIVITY_ID = "ARTICLE_DETAILS_FROM_MAGAZINES";
	public static final String ARTICLE_DETAILS_FROM_NEARBY_ACTIVITY_ID = "ARTICLE_DETAILS_FROM_NEARBY";
	public static final String ARTICLE_DETAILS_FROM_SEARCH_ACTIVITY_ID = "ARTICLE_DETAILS_FROM_SEARCH";

	/**
	 * Tab positions: indexes into mTabIntents and mTabButtons, and the Integer tag of each tab
	 * button, so they must stay distinct and within 0..4.
	 */
	public static final int TOP_INDEX = 0;
	public static final int CATEGORIES_INDEX = 1;
	public static final int MAGAZINES_INDEX = 2;
	public static final int NEARBY_INDEX = 3;
	public static final int SEARCH_INDEX = 4;

	/**
	 * Ids under which the LocalActivityManager keeps child activities; each stack entry pairs one
	 * of them with its intent.
	 */
	public static final String TOPFREE_LIST_ACTIVITY_ID = "TOPFREE";
	public static final String MAGAZINES_LIST_ACTIVITY_ID = "MAGAZINES";
	public static final String CATEGORIES_LIST_ACTIVITY_ID = "CATEGORIES";
	public static final String CATEGORY_ACTIVITY_ID = "CATEGORY";
	public static final String NEARBY_LIST_ACTIVITY_ID = "NEARBY";
	public static final String NEARBY_MAP_ACTIVITY_ID = "NEARBY_MAP";
	public static final String NEARBY_ARTICLES_SWITCHER_ACTIVITY_ID = "NEARBYARTICLESSWITCHER";
	public static final String MAGAZINE_ACTIVITY_ID = "MAGAZINE";
	public static final String PIN_LIST_ACTIVITY_ID = "NEARBY_PIN";
	public static final String SEARCH_ACTIVITY_ID = "SEARCH";

	/**
	 * Preference key for the last active tab index, written in onPause and read in onCreate.
	 */
	private static final String SAVED_ACTIVITY_ID = "STORE_ACTIVITY_INDEX";

	/**
	 * Shows only the decor view of the current child; resumeOrCreateActivity replaces its content
	 * on every switch.
	 */
	private FrameLayout mActivityArea;

	/**
	 * Tab buttons by tab index; only created when onCreate finds a connection.
	 */
	private Vector<View> mTabButtons;
	/**
	 * Highlighted tab; its Integer tag is the index that onPause saves.
	 */
	private TextView activeTab;

	/**
	 * One stack per tab: the bottom is the root entry built in onCreate, and the top is what the
	 * tab shows.
	 */
	private Vector<Stack<TabStackElement>> mTabIntents;

	private Intent mStoreServiceIntent;

	private LocalActivityManager mManager;

	/**
	 * Stack entry pairing a manager id with the intent used to start or resume that child.
	 */
	private static final class TabStackElement {

		String activityID;
		Intent intent;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setNoTitleFeature();		
		super.onCreate(savedInstanceState);
		
		mStoreServiceIntent = new Intent(getApplicationContext(),
				StoreService.class);
		// Stopped in onDestroy, so the service runs for this activity's lifetime.
		startService(mStoreServiceIntent);

		mManager = getLocalActivityManager();
		
		// Inizializzare l' array di activites con articoli correlati

		mTabIntents = new Vector<Stack<TabStackElement>>(5);
		// setSize fills the five slots with nulls so initTabIntents can call set by index;
		// Vector.set throws for an index at or beyond the size.
		mTabIntents.setSize(5);
		initTabIntents(TOP_INDEX, TOPFREE_LIST_ACTIVITY_ID,
				ArticlesListActivity.class);
		initTabIntents(CATEGORIES_INDEX, CATEGORIES_LIST_ACTIVITY_ID,
				CategoriesActivity.class);
		initTabIntents(NEARBY_INDEX, NEARBY_MAP_ACTIVITY_ID,
				NearbyArticlesMapActivity.class);
		initTabIntents(MAGAZINES_INDEX, MAGAZINES_LIST_ACTIVITY_ID,
				MagazinesActivity.class);
		initTabIntents(SEARCH_INDEX, SEARCH_ACTIVITY_ID,SearchResultsActivity.class);

		// settare alcune info aggiuntive (tab_index,
		// tab_activity_id) sull'intent per il tab top
		Intent topIntent = mTabIntents.get(TOP_INDEX).peek().intent;
		topIntent.putExtra(TAB_INDEX_EXTRA, TOP_INDEX);
		topIntent.putExtra(TAB_ACTIVITY_ID_EXTRA,
				ARTICLE_DETAILS_FROM_TOP_ACTIVITY_ID);


		// settare alcune info aggiuntive (tab_index,
		// tab_activity_id) sull'intent per il tab nearby
		Intent nearIntent = mTabIntents.get(NEARBY_INDEX).peek().intent;
		// The nearby root intent also carries its index under "index_type".
		nearIntent.putExtra("index_type", NEARBY_INDEX);

		nearIntent.putExtra(TAB_INDEX_EXTRA, NEARBY_INDEX);
		nearIntent.putExtra(TAB_ACTIVITY_ID_EXTRA, NEARBY_MAP_ACTIVITY_ID);

		// aggiungi al nearIntent le coordinate per centrare la mappa
		SavedData savedData = new SavedData("Marine_Europe");

		// Only when saved extents were read does the map get a centre, the midpoint of each axis;
		// e.g. west 100, east 301 gives 100 + 201/2 = 200, as integer division drops the half.
		if (savedData.stateReaded()) {
			MapInfos extents = new MapInfos();
			extents.setWest(savedData.west);
			extents.setNorth(savedData.north);
			extents.setEast(savedData.east);
			extents.setSouth(savedData.south);

			int centerX = extents.getWest()
					+ (extents.getEast() - extents.getWest()) / 2;
			int centerY = extents.getSouth()
					+ (extents.getNorth() - extents.getSouth()) / 2;

			nearIntent.putExtra("centerX", centerX);
			nearIntent.putExtra("centerY", centerY);
		}
		
		Intent mLiveSearchIntent = mTabIntents.get(SEARCH_INDEX)
										.peek().intent;
		mLiveSearchIntent.putExtra("index_type",
				SEARCH_INDEX);

		// Inflate NewsStand Main Layout
		setContentView(R.layout.newsstand_main_layout);

		// Both back buttons are optional and are only wired when the layout contains them.
		View v = findViewById(R.id.backToMapButton);
		if (v != null) {
			v.setOnClickListener(this);
		}

		v = findViewById(R.id.backToMyLibrary);
		if (v != null) {
			v.setOnClickListener(this);
		}

		// activity holder
		mActivityArea = (FrameLayout) findViewById(R.id.newsStandActivityFrame);

		// Without a connection, checkConnection has already shown the no-connection screen, so no
		// tab buttons are wired and no tab is opened.
		if (checkConnection()) {

			// settare i button tabs
			mTabButtons = new Vector<View>(5);
			// Same null-filling as for mTabIntents, needed by initTabButtons.
			mTabButtons.setSize(5);
			initTabButtons(TOP_INDEX, R.id.topfreeButton);
			initTabButtons(NEARBY_INDEX, R.id.nearByButton);
			initTabButtons(CATEGORIES_INDEX, R.id.categoriesButton);
			initTabButtons(SEARCH_INDEX, R.id.searchButton);
			initTabButtons(MAGAZINES_INDEX, R.id.magazinesButton);

			SharedPreferences mPreferences = getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", MODE_PRIVATE);
			// Defaults to the top tab on first run; a stored value outside 0..4 would make the get
			// below throw.
			int savedActivityIndex = mPreferences.getInt(SAVED_ACTIVITY_ID,
					TOP_INDEX);

			// settare la vista corrente
			TabStackElement element = mTabIntents.get(savedActivityIndex).peek();
			
			// Right after onCreate, each stack holds only its root, so this opens the saved tab at
			// its root screen.
			resumeOrCreateActivity(element.activityID, element.intent);
			setActiveTab(mTabButtons.get(savedActivityIndex));
			
			// Any exception from getInstance is taken to mean the location manager needs
			// initialising, which the catch does with the application context.
			try {
				NLocationManager.getInstance();
			} catch (Exception e) {
				NLocationManager.init(getApplicationContext(), null);
			}
		}

	}

	/**
	 * The id must exist in the layout, or the listener call throws; the Integer tag lets onPause
	 * recover the index.
	 */
	private void initTabButtons(int index,int layoutID) {
		View v = findViewById(layoutID);
		
		mTabButtons.set(index, v);
		v.setOnClickListener(this);
		v.setTag(new Integer(index));
	}

	/**
	 * Replaces any earlier stack at the index with a fresh one holding only the root entry.
	 */
	private void initTabIntents(int index, String activityID, Class<?> cls) {
		TabStackElement element = new TabStackElement();
		element.activityID = activityID;
		element.intent = new Intent(getApplicationContext(), cls);
		Stack<TabStackElement> stack = new Stack<TabStackElement>();
		stack.push(element);
		mTabIntents.set(index, stack);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checks again on every resume, so a lost connection removes all hosted children and shows
		// the no-connection screen.
		checkConnection();
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferences mPreferences = getSharedPreferences("BRINOTOR_SETTINGS_Marine_Europe", MODE_PRIVATE);

		Object tag;
		// Falls back to the top tab when no tab is active or its tag is not an Integer.
		int index = TOP_INDEX;
		if (activeTab != null && (tag = activeTab.getTag()) != null
				&& tag instanceof Integer) {
			index = (Integer) tag;
		}

		SharedPreferences.Editor edit = mPreferences.edit();
		edit.putInt(SAVED_ACTIVITY_ID, index);
		edit.commit();

	}

	@Override
	protected void onDestroy() {
		// Clears the highlight first; the service is stopped after the group is torn down.
		unsetActiveTab();
		
		super.onDestroy();
        stopService(mStoreServiceIntent);
	}

	/**
	 * Riporta il tab alla sua activity iniziale
	 * 
	 * @param tabIndex
	 */
	private void restoreTab(int tabIndex) {
		// Unwinds the stack to its root entry, then restarts the root unless the manager already
		// shows it.
		String currentId = mManager.getCurrentId();
		Stack<TabStackElement> stack = mTabIntents.get(tabIndex);
		while (stack.size() > 1) {
			stack.pop();
		}

		TabStackElement element = mTabIntents.get(tabIndex).peek();
		if (currentId == null || !currentId.equals(element.activityID)) {
			resumeOrCreateActivity(element.activityID, element.intent);
		}
	}

	private void switchToTab(View v, int stringID, int tabIndex) {
		// Tapping the tab that is already active does nothing, so these tabs keep their stack.
		if (activeTab != v) {
			setActiveTab(v);
			setTitle(stringID);
			restoreTab(tabIndex);
		}
	}

	/**
	 * Tapping the active categories or magazines tab unwinds it to its root: each pop resumes the
	 * entry below. E.g. [CATEGORIES, CATEGORY, details] takes two pops and ends on CATEGORIES.
	 */
	private void clearStackOrSwitchToTab(View v, int stringID, int tabIndex) {
		if (activeTab == v) {
			Stack<TabStackElement> stack = mTabIntents.get(tabIndex);

			while (stack.size() > 1) {
				TabStackElement stackElement = stack.peek();
				// The top's own id always matches, so each pass shrinks the stack and the loop
				// stops at size 1.
				popActivityFrom(tabIndex, stackElement.activityID);
			}
		} else {
			switchToTab(v, stringID, tabIndex);
		}
	}

	public void onClick(View v) {
		// Tab buttons switch tabs; both back buttons finish this group and give the caller a
		// result code.
		switch (v.getId()) {
		case R.id.topfreeButton:
			switchToTab(v, R.string.newsstandmenu, TOP_INDEX);
			break;
		case R.id.nearByButton:
			switchToTab(v, R.string.near_articles, NEARBY_INDEX);
			break;
		case R.id.categoriesButton:
			clearStackOrSwitchToTab(v, R.string.categories, CATEGORIES_INDEX);
			break;
		case R.id.searchButton:
			switchToTab(v, R.string.search, SEARCH_INDEX);
			break;
		case R.id.magazinesButton:
			clearStackOrSwitchToTab(v, R.string.magazines, MAGAZINES_INDEX);
			break;
		case R.id.backToMapButton:
			setResult(3000);
			finish();
			break;
		case R.id.backToMyLibrary:
			setResult(NewsStandActivity.RESULT_GO_TO_LIBRARY);
			finish();
			break;
		}

	}

	/**
	 * verifica se c'è connessione e se non c'è inizializza la NoConnectionActivity
	 */
	boolean checkConnection() {
		if (!ConnectionBroadcastReceiver
				.isConnectionEnabled(StoreActivity.this)) {
			// Every hosted child is removed, but the tab stacks are left as they are.
			mManager.removeAllActivities();

			resumeOrCreateActivity("NO CONNECTION", new Intent(this,
					NoConnectionActivity.class));

			findViewById(R.id.menuBar).setVisibility(View.GONE);
			return false;
		}
		else return true;
	}

	/**
	 * Pushes onto the tab's stack and shows the new entry at once.
	 */
	public void pushActivityOn(int index, String activityID, Intent intent) {
		Stack<TabStackElement> stack = mTabIntents.get(index);
		TabStackElement element = new TabStackElement();
		element.activityID = activityID;
		element.intent = intent;
		stack.push(element);
		resumeOrCreateActivity(activityID, intent);
	}

	void replaceLastActivityIn(int index, String oldActivityID,
			String newActivityID, Intent intent) {
		Stack<TabStackElement> stack = mTabIntents.get(index);
		TabStackElement element = stack.peek();
		// Only acts when oldActivityID matches the top entry; otherwise nothing changes. The old
		// child is destroyed before the push starts the new one.
		if (oldActivityID != null && oldActivityID.equals(element.activityID)) {
			destroyActivity(element.activityID, true);
			stack.pop();
			pushActivityOn(index, newActivityID, intent);
		}
	}

	/**
	 * Rimuove l'ultima activity lanciata e ritorna nel tab da dove era stata
	 * lanciata in precedenza
	 * 
	 * @param index
	 * @param activityID
	 */
	void popActivityFrom(int index, String activityID) {
		Stack<TabStackElement> stack = mTabIntents.get(index);
		TabStackElement element = stack.peek();
		// Only acts when activityID is the top of that tab's stack; a mismatch or null id changes
		// nothing.
		if (activityID != null && activityID.equals(element.activityID)) {
			destroyActivity(activityID, true);
			stack.pop();
			element = null;
			try {
				// Stack.peek throws on an empty stack, so a popped root leaves element null and
				// the group finishes.
				element = stack.peek();
			} catch (EmptyStackException e) {
			}
			if (element == null) {
				// Last activity. Switch to Map.
				// in teoria non dovrebbe mai succedere
				Log.e(TAG, "Last activity popped");
				finish();
			} else {
				resumeOrCreateActivity(element.activityID, element.intent);
			}
		}
	}

	protected void resumeOrCreateActivity(String activityId,
			Intent activityIntent) {
		// The manager returns the child's window; clearing the frame first keeps only one child
		// visible.
		Window w = mManager.startActivity(activityId, activityIntent);
		mActivityArea.removeAllViews();
		mActivityArea.addView(w.getDecorView());
	}

	/**
	 * tutte le volte che viene toccato un button inizializza con sfondo
	 * trasparente 100/255
	 * 
	 * @param v
	 */
	private void setActiveTab(View v) {
		// v must be a TextView; the previous tab is reset only when it has a different id.
		TextView tv = (TextView) v;

		if (activeTab != null) {
			if (activeTab.getId() != tv.getId()) {
				unsetActiveTab();
			}
		}

		activeTab = tv;
		tv.setSelected(true);
		Drawable innerRect = getResources().getDrawable(
				R.drawable.ns_tab_background);
		// Alpha 100 of 255 makes the tab background partly transparent.
		innerRect.setAlpha(100);
		tv.setBackgroundDrawable(innerRect);
		tv.setTextColor(Color.WHITE);
	}

	/**
	 * riporta il tab attivo allo stato non selezionato
	 */
	private void unsetActiveTab() {
		if (activeTab != null) {
			activeTab.setSelected(false);
			activeTab.setBackgroundDrawable(null);
			activeTab.setTextColor(Color.parseColor("#858585"));
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "onNewIntent(): " + action);

		/*
		 * Launched when user taps/clicks a notification
		 */
		if (action.equals(Intent.ACTION_VIEW)) {
			// The data string must be JSON with an "article" object, which is passed on as a
			// string extra; any parse failure is only printed.
			String dataString = intent.getDataString();
			JSONObject json;
			try {
				json = new JSONObject(dataString);
				JSONObject articleObj = json.getJSONObject("article");
				Intent articleIntent = new Intent(getApplicationContext(),
						ArticleDetailsActivity.class);
				articleIntent.putExtra("article", articleObj.toString());
				// Started from the hosted top list when it exists, so that activity receives the
				// result; otherwise this group starts it.
				if (mManager.getActivity(TOPFREE_LIST_ACTIVITY_ID) != null) {
					mManager.getActivity(TOPFREE_LIST_ACTIVITY_ID)
							.startActivityForResult(articleIntent, 1);
				} else {
					startActivityForResult(articleIntent, 1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		/*
		 * Launched when user does a keyword search
		 */
		if(action.equals(Intent.ACTION_SEARCH))
		{	
			// Copies the search extras under a custom action and starts the child under the search
			// id directly, so no stack entry is pushed.
			final Intent queryIntent = new Intent(this,SearchResultsActivity.class);
			final Bundle bundle = intent.getExtras();

			queryIntent.putExtras(bundle);
			queryIntent.setAction("it.brinotor.newsstand.REAL_ACTION_SEARCH");
			queryIntent.putExtra("index_type", SEARCH_INDEX);
			queryIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			mManager.startActivity(SEARCH_ACTIVITY_ID, queryIntent);	
		}

	}

	/**
	 * Hands every received broadcast to onNewIntent, so it gets the same VIEW and SEARCH handling.
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			StoreActivity.this.onNewIntent(intent);

		}

	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getString(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		// Titles go to the layout's title view rather than the window title; without that view
		// nothing is shown.
		TextView titleView = (TextView) findViewById(R.id.titleText);
		if (titleView != null) {
			titleView.setText(title);
		}

	}

	/**
   * Destroys an Activity hosted by the LocalActivityManager and also removes
   * its records from the manager's internal collections via reflection.
   * @param id   id of activity to destroy.
   * @param finish whether the activity should be finished.
   * @return true, if the records were removed or an error occurred; false otherwise.
   */
  private boolean destroyActivity(String id, boolean finish)
  {
      // After the manager destroys the child, reflection strips the id from the private
      // mActivities map and the first matching record in mActivityArray. It returns true once the
      // list is reached or any reflection step throws, and false if either field holds null.
      boolean result = false;
      mManager.destroyActivity(id, finish);
      
      
      // inside class: public class LocalActivityManager {...
      try 
      {
          // LocalActivityManager.mActivities
          Field mActivities = LocalActivityManager.class.getDeclaredField("mActivities"); 
          if(mActivities != null)
          {
              mActivities.setAccessible(true);
              Map mActivities_Map = (Map<String, Object>) mActivities.get(mManager);
              if(mActivities_Map != null)
              {
                  mActivities_Map.remove(id);
              }

              // LocalActivityManager.mActivityArray
              Field mActivityArray = LocalActivityManager.class.getDeclaredField("mActivityArray");
              if(mActivityArray != null)
              {
                  mActivityArray.setAccessible(true);
                  ArrayList<Object> mActivityArray_ArrayList = (ArrayList<Object>) mActivityArray.get(mManager);
                  if(mActivityArray_ArrayList != null)
                  {
                      for (Object element: mActivityArray_ArrayList) 
                      {
                          // inside class: public class LocalActivityManager {... private static class LocalActivityRecord {...
                          Field f_id = element.getClass().getDeclaredField("id");
                          if(f_id != null)
                          {
                              f_id.setAccessible(true);
                              String s_id = (String) f_id.get(element);
                              if (id.equals(s_id))
                              {
                                  mActivityArray_ArrayList.remove(element);
                                  // Breaking right after the removal keeps the for-each from
                                  // continuing over a modified list, which would throw
                                  // ConcurrentModificationException.
                                  break;
                              }
                          }
                      }
                      result = true;
                  }
              }
          }
      } 
      catch (Exception e) 
      {
          e.printStackTrace();
          result = true;
      }
      return result;
  }
	
	
}
