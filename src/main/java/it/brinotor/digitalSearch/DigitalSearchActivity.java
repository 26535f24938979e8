/*
 * Search screen embedded as a tab: a button and a text field sit above a list that starts out with
 * the recent-search history read from a file. Each edit of two or more characters runs a
 * synchronous search on the UI thread and fills the list; shorter text brings the history back.
 * The button or Enter instead runs a search on a background thread behind a progress dialog and
 * posts the results back through mHandler. Results arrive as delimited strings that info parses
 * into NavItems. Picking an item may add it to the history, then hands its details to the parent
 * activity and finishes.
 */
package it.brinotor.digitalSearch;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.nativelib.NavManager;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavItem;
import it.brinotor.common.Utils;
import it.brinotor.quickInfo.ugc.UgcPreferences;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONObject;
import org.osm.R;

public class DigitalSearchActivity extends ListActivity implements TextWatcher, OnClickListener, OnKeyListener {

	private final String TAG = "DIGITALSEARCHACTIVITY";
	public final static int ADDMARKERACTION = 1;
	public final static int SETDISTANCEACTION = 2;
	public final static int DETAILEDINFO = 3;
	/**
	 * Used only as the id of the single options-menu item.
	 */
	private final static int CLEARHISTORY = 4;

	
	private ListView lv;

	/**
	 * Volatile because both the UI thread and the search thread write it.
	 */
	private volatile int counter;
	private EditText txt;
	Button search;
	private ProgressDialog pd;
	private SearchAdapter adpt;
	/**
	 * Latest field text with newlines stripped, which the background search thread also reads.
	 */
	private String key;
	private LinearLayout searchBar;
	private NavManager manager;
	private RecentSearch rs;
	/**
	 * Created in onCreate on the UI thread, so runnables posted to it from the search thread run
	 * on the UI thread.
	 */
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		mHandler = new Handler();
		counter=0;
		manager = NavManager.getInstance();
		lv = new ListView(this);
		// Starts empty so the length checks in checkInputTextAndSearch work before anything is
		// typed.
		key=new String();
		RelativeLayout rl= new RelativeLayout(this);
		searchBar=new LinearLayout(this);
		RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		searchBar.setLayoutParams(par);

		// par is the same object already set on searchBar, so a rule added afterwards still
		// applies to it.
		par.addRule(RelativeLayout.ALIGN_PARENT_TOP, rl.getId());

		search=new Button(this);
		search.setText(getResources().getString(R.string.search));
		search.setOnClickListener(this);
		search.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		txt = new EditText(this);
		txt.addTextChangedListener(this);
		txt.setOnKeyListener((OnKeyListener) this);
		txt.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		searchBar.addView(search);
		searchBar.addView(txt);
		searchBar.setGravity(Gravity.CENTER);
		searchBar.setVerticalGravity(Gravity.CENTER);
		rl.setGravity(Gravity.BOTTOM);
		rl.setVerticalGravity(Gravity.BOTTOM);
		RelativeLayout.LayoutParams lvLay= new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Anchor 1 is the id given to searchBar below, which puts the list under the search bar.
		lvLay.addRule(RelativeLayout.BELOW, 1);
		lv.setLayoutParams(lvLay);
		rl.addView(lv);
		rl.addView(searchBar);
		searchBar.setId(1);
		// ListActivity finds its list by this id when the content view is custom.
		lv.setId(android.R.id.list);
		setContentView(rl);

		// Recent Search Search initialization
		String appName = "Marine_Europe"; 
		rs= new RecentSearch(ApplicationCommonPaths.rootPath+"/"+appName+"/recentSearch.ser");

		// Search Adapter
		String scale=this.getIntent().getExtras().getString("scale");
		Log.i(TAG, " "+getClass().getCanonicalName() +"  "+scale);
		// Until something is typed, the list shows the saved history.
		adpt=new SearchAdapter(rs.getItems(), this);
		adpt.scale=scale;
		this.setListAdapter(adpt);


	}

	@Override
	public boolean onSearchRequested() {
		// Returning false suppresses the system search UI on this screen.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}  
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Whatever item is chosen, the history is cleared, the list is refreshed and the empty
		// history is written back to the file.
		rs.clearItems();
		adpt.notifyDataSetChanged();
		rs.saveItemsOnFile();
		return true;

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,CLEARHISTORY,0,"History").setTitle(getResources().getString(R.string.clear_hist));
		return true;
	}
	@Override
	protected void onPause() {
		InputMethodManager imm = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard so it does not stay open after the screen leaves.
		imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);		
		super.onPause();
	}
	public void sendMessageToActivity(int x, int y) {
		Intent i = new Intent(this, SearchActivity.class);  
		Bundle qiBundle = new Bundle();
		qiBundle.putInt("x", x);
		qiBundle.putInt("y", y);
		i.putExtras(qiBundle);

	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// Adapter items are used both as NavItem and as GeoItems, so every item must be both.
		NavItem tmp = (NavItem) adpt.getItem(position);
		Log.i(TAG, "rs "+tmp.getName()+" url "+tmp.getUrls());
		try {
			// If the item has no URL, elementAt(0) throws, the catch logs it, and the item is not
			// recorded in the history. The selection still goes on.
			final JSONObject obj = new JSONObject(NavManager.syncUgcGetMetainfoForURL(tmp.getUrls().elementAt(0)));
			Log.i(TAG, "JSON "+obj.toString());
			// Recorded only when the metainfo lacks isAdded or has it false; the history file is
			// rewritten on each addition.
			if(!obj.optBoolean("isAdded", false)) {
				rs.addItem(tmp);
				rs.saveItemsOnFile();
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}

		int x=	((GeoItems)adpt.getItem(position)).getX();
		int y=	((GeoItems)adpt.getItem(position)).getY();
		Bundle b=new Bundle();
		int icId =((GeoItems)adpt.getItem(position)).getIconId();

		String name=((GeoItems)adpt.getItem(position)).getName();
		NavItem item = (NavItem) adpt.getItem(position);
		// Stays an empty string when the item has no URL.
		String url="";
		if(!item.getUrls().isEmpty())
			url =item.getUrls().get(0);
		String cat = ((NavItem) adpt.getItem(position)).getCategory();
		int catId = ((NavItem) adpt.getItem(position)).getCategoryId();
		b.putString("cat",cat);
		b.putString("url", url);
		b.putInt("catId", catId);
		b.putInt("iconId", icId);
		b.putString("name",name);
		b.putInt("X", x);
		b.putInt("Y", y);

		Intent i1=new Intent();
		i1.putExtras(b);
		// This activity runs inside SearchActivity's TabHost, so the result is set on the parent,
		// whose result is what the caller receives.
		getParent().setResult(3, i1);
		finish();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Child results are relayed to the parent and this screen closes. 41, 43 and 66051 all
		// become 66051 with no data. 42, 44, 45 and the UGC move code pass their data through. UGC
		// added passes no data. Because these checks come first, only other codes reach the
		// DETAILEDINFO branch.
		if (resultCode == 41 || resultCode == 66051 || resultCode == 43){
			getParent().setResult(66051);
			finish();
		}
		else if (resultCode == 42) {
			getParent().setResult(42, data);
			finish();
		}else if (resultCode == UgcPreferences.RESULT_UGC_MOVE){
			getParent().setResult(UgcPreferences.RESULT_UGC_MOVE, data);
			finish();

		}else if (resultCode == UgcPreferences.RESULT_UGC_ADDED){
			getParent().setResult(UgcPreferences.RESULT_UGC_ADDED);
			finish();

		}
		else if (resultCode == 44){
			getParent().setResult(44, data);
			finish();
		}
		else if (resultCode == 45){
			getParent().setResult(45, data);
			finish();
		}else if(requestCode == DigitalSearchActivity.DETAILEDINFO && resultCode > 0 ){
			// Needs a "Position" extra in data. Example: requestCode 3 with result 1 commits the
			// item at that position to the database, and result 4 returns its X and Y to the
			// parent with code 4.
			int position = data.getExtras().getInt("Position");
			GeoItems tmp = (GeoItems) getListView().getItemAtPosition(position);
			switch (resultCode) {
			case DigitalSearchActivity.ADDMARKERACTION:
				tmp.commitOnDb(this);
				break;
			case 4:
				Intent i= new Intent();
				Bundle b= new Bundle();
				b.putInt("X", tmp.getX());
				b.putInt("Y", tmp.getY());
				i.putExtras(b);
				getParent().setResult(4, i);
				finish();
				break;
			default:
				break;
			}
		}



	}

	/**
	 * Parses '|'-separated entries of '^'-separated fields: name, flag, x, y, catId, category and
	 * an optional URL. An entry with fewer than two fields is glued to the next entries, dropping
	 * the '|', until it has two. Example: "A|B^MD^10^20^264^Cat^u" gives "AB^MD^10^20^264^Cat^u",
	 * so name AB, flag MD, x 10, y 20, catId 264, URL u. Running out of tokens or a non-numeric x,
	 * y or catId throws out of this method.
	 */
	private Vector<NavItem> info(final String s) {
		StringTokenizer t = new StringTokenizer(s, "|");
		Vector<NavItem> ret = new Vector<NavItem>(1);
		String el;
		for(int idx=0; t.hasMoreElements(); ++idx) {
			el = t.nextToken();
			StringTokenizer element = new StringTokenizer(el, "^");
			while(element.countTokens() < 2) {
				el += t.nextToken();
				element = new StringTokenizer(el, "^");
			}
			String name=  element.nextToken();
			boolean alreadyIn=false;
			boolean hasMore = false;
			Log.i(TAG, "ELELEMTN "+el);
			// The second field is always consumed as the flag; only the value "MD" counts.
			if (element.hasMoreTokens()){
				String tmpString = element.nextToken();
				hasMore=tmpString.equals("MD");
			}
			
			int x= Integer.parseInt(element.nextToken());
			int y= Integer.parseInt(element.nextToken());
			int catId =Integer.parseInt(element.nextToken());
			String cat = element.nextToken();
			String url="";
			if (element.hasMoreTokens())
				url=element.nextToken();
			// With no URL field, an empty string is passed as the URL.
			int iconId = Utils.findIconIdForCat(catId, cat, Utils.getCodeFromURL(url));
				
			if (!alreadyIn) {
				// The URL is kept only for MD-flagged entries or catId 264; other entries are
				// built without it.
				if (hasMore || catId==264 ) {
					Log.i(TAG, "ADDING OBJ catId "+catId+" url "+url + "iconId: "+iconId);
					ret.add(new NavItem(x, y, -1, name, cat, catId, url,iconId));
					} else {
					ret.add(new NavItem(x, y, -1, name, cat, catId,iconId));
				}
			}

		}
		return ret;
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	private void doTheSearch() {
		// A new dialog is made on each search. Because it is not cancelable, the cancel listener
		// fires only on a programmatic cancel.
		pd=new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				search.setEnabled(true);
				searchThread.interrupt();
			}
		});
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) return true; // consume the event
				return false;
			}
		});
		pd.show();
		// Starts a thread only when none is running. SearchThread is used here only as the
		// Runnable of a plain Thread.
		if (searchThread == null || !searchThread.isAlive())
		{
			searchThread = new Thread(new SearchThread(), "SearchThread"); 
			searchThread.start();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// A newline from Enter is cut out with setTextKeepState. That edit fires this method again
		// with the cleaned text, and the next pass removes any further newline or runs the search.
		if(s.toString().contains("\n")){
			int pos = s.toString().indexOf('\n', 0);
			txt.setTextKeepState(s.subSequence(0, pos).toString() + s.subSequence(pos + 1, s.length()).toString());
		}
		else {
			key = s.toString();
			Log.e(TAG, "s:" + s + ", key: " + key);
			Vector<NavItem> v= new Vector<NavItem>();

			// Two or more characters, the same threshold as the button, trigger a synchronous
			// mode-1 search on the UI thread. From each indexed result string only the first
			// parsed item is kept; an empty parse is logged and skipped.
			if (key.length()>1){


				counter= manager.syncSearch(key, 1);

				for (int i=0; i<counter; i++){
					String tmp= manager.syncGetSearchNameAtIndex(i);
					Vector<NavItem> v1 = info(tmp);
					try {
						v.add(v1.firstElement());
					} catch (NoSuchElementException e) {
						Log.e(TAG, "Can't fetch infos for index " + i);
					}

				}
				adpt.updateItems(v);
				adpt.notifyDataSetChanged();


			} else {
				// Text shorter than two characters brings the history list back.
				adpt.updateItems(rs.getItems());
				adpt.notifyDataSetChanged();
			}
		}
	}

	public void onClick(View v) {
		checkInputTextAndSearch();
	}



	private void checkInputTextAndSearch() {

		InputMethodManager imm = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);
		// The keyboard is hidden first, whatever the outcome; fewer than two characters shows an
		// alert instead of searching.
		if (key.length() >= 2){
			search.setEnabled(false);

			doTheSearch();} 
		else {
			AlertDialog.Builder ad= new AlertDialog.Builder(this);
			ad.setTitle(getResources().getString(R.string.error));
			ad.setMessage(getResources().getString(R.string.alert_insert_at_least2char));
			ad.setPositiveButton(getResources().getString(R.string.ok), null);
			ad.show();
		}

	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter on key-down starts the search and is consumed; key-up and other keys fall through
		// to default handling.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			switch(keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				checkInputTextAndSearch();
				return true;

			default:
				break;
			}

		}
		return false;
	}
	/**
	 * Holds the running search thread, or null once it has finished its search and is about to
	 * post results.
	 */
	private Thread searchThread = null;
	boolean hasEnded = true;

	private class SearchThread extends Thread {
		public void run() {
			hasEnded = false;
			Vector<NavItem> v1;
			Vector<NavItem> v = new Vector<NavItem>();
			// Mode 0 is the full search, run off the UI thread.
			int tmpCounter = manager.syncSearch(key, 0);
			// On interrupt it returns before updating counter or posting results, so neither the
			// list nor the dialog is touched.
			if (Thread.interrupted()) 
			{
				Log.w(TAG, "Interrupted()");
				return;
			}
			counter = tmpCounter;
			Log.i(TAG, "SEARCH COUNTER: " + counter);
			for (int i2=0; i2<counter; i2++) {
				String tmp= manager.syncGetSearchNameAtIndex(i2);
				v1 = info(tmp);
				try {
					v.add(v1.firstElement());
				} catch (NoSuchElementException e) {
					Log.e(TAG, "Can't fetch infos for index " + i2);
				}
			}
			final Vector<NavItem> v2 = v;
			// Cleared before posting, so a new search can start while these results are being
			// delivered.
			searchThread = null;

			// The adapter, dialogs and button are touched only from the UI thread, by way of
			// mHandler.
			mHandler.post(new Runnable() {

				public void run() {

					// An empty result shows an alert, and the list is still replaced with the
					// empty result.
					if(v2.size()==0){
						AlertDialog.Builder alert = new AlertDialog.Builder(DigitalSearchActivity.this);
						alert.setTitle(getResources().getString(R.string.search));
						alert.setMessage(getResources().getString(R.string.alert_no_res_found));
						alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}});
						alert.show();
					}

					adpt.updateItems(v2);
					adpt.notifyDataSetChanged();
					pd.dismiss();
					search.setEnabled(true);

				}

			});
		}
	}


}
