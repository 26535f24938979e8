/*
 * Lists the articles the bound StoreService reports and lets the user open or delete them. They
 * are sorted by name ignoring case, or by date newest first. The service is bound in onCreate and
 * unbound in onDestroy. refresh does nothing until onServiceConnected sets mService, so the first
 * fill comes from that callback and later ones from onResume and after a delete. mEntries is
 * shared by the adapter and the click handlers, so list positions index the list as last sorted.
 */
package it.brinotor.newsstand.library;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.newsstand.NewsStandActivity;
import it.brinotor.newsstand.reader.NewsreaderActivity;
import it.brinotor.newsstand.store.StoreService;
import it.brinotor.resources.R;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The news-stand library: the downloaded articles (StoreService), by name, or newest first when
 * opened on the recents (extra NewsStandActivity.LIBRARY_GO_TO_RECENTS_EXTRA). A row opens the
 * reader, a long press offers to delete. Store answers NewsStandActivity.RESULT_GO_TO_STORE, Map
 * RESULT_BACK_TO_MAP.
 */
public class LibraryActivity extends TranslucentListActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Result code given to the caller when the Map button is pressed.
	 */
	public static final int RESULT_BACK_TO_MAP = 3000;

	private StoreService mService;
	/**
	 * Starts as an empty list so the adapter reports zero rows before the service connects.
	 */
	private List<StoreService.LibraryEntry> mEntries = Collections.emptyList();
	private EntriesAdapter mAdapter;
	private boolean mRecents;

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires a local binding to StoreService, whose binder is a
			// StoreServiceBinder.
			mService = ((StoreService.StoreServiceBinder) service).getService();
			refresh();
		}

		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, refresh returns early and confirmed deletes do nothing.
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setNoTitleFeature();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsstand_library);
		mRecents = getIntent().getBooleanExtra(NewsStandActivity.LIBRARY_GO_TO_RECENTS_EXTRA, false);
		((TextView) findViewById(R.id.libraryTitle)).setText(mRecents ? R.string.newsstand_recents : R.string.newsstand_library);
		findViewById(R.id.libraryMapButton).setOnClickListener(this);
		findViewById(R.id.libraryStoreButton).setOnClickListener(this);
		mAdapter = new EntriesAdapter();
		setListAdapter(mAdapter);
		getListView().setOnItemLongClickListener(this);
		bindService(new Intent(this, StoreService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// At the first onResume the binding is normally not connected yet, so this returns at
		// once. It matters when coming back from the reader or from another activity.
		refresh();
	}

	@Override
	protected void onDestroy() {
		// Balances the bindService call made in onCreate.
		unbindService(mConnection);
		super.onDestroy();
	}

	private void refresh() {
		if (mService == null)
			return;
		// Collections.sort reorders the returned list in place, so getLibrary must return a
		// modifiable list.
		mEntries = mService.getLibrary();
		Collections.sort(mEntries, new Comparator<StoreService.LibraryEntry>() {
			public int compare(StoreService.LibraryEntry a, StoreService.LibraryEntry b) {
				// Newest first: with dates 200 and 100 the comparison gives -1 for 200, so 200
				// sorts earlier. The explicit comparison avoids narrowing a long difference to
				// int.
				if (mRecents)
					return a.date == b.date ? 0 : (a.date > b.date ? -1 : 1);
				// Case is ignored, so "alps" sorts before "Dolomites".
				return a.name.compareToIgnoreCase(b.name);
			}
		});
		mAdapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.libraryMapButton:
			setResult(RESULT_BACK_TO_MAP);
			finish();
			break;
		case R.id.libraryStoreButton:
			setResult(NewsStandActivity.RESULT_GO_TO_STORE);
			finish();
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes mEntries directly, which matches the adapter's rows.
		StoreService.LibraryEntry entry = mEntries.get(position);
		Intent i = new Intent(this, NewsreaderActivity.class);
		// "ID" and "magazine" are the extras NewsreaderActivity reads.
		i.putExtra("ID", entry.id);
		i.putExtra("magazine", entry.magazine);
		startActivity(i);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final StoreService.LibraryEntry entry = mEntries.get(position);
		new AlertDialog.Builder(this)
				.setTitle(entry.name)
				.setMessage(R.string.newsstand_delete_article)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The service may have disconnected while the dialog was open; in that
						// case nothing is deleted.
						if (mService != null) {
							mService.deleteArticle(entry.id);
							refresh();
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	private class EntriesAdapter extends BaseAdapter {

		public int getCount() {
			return mEntries.size();
		}

		public Object getItem(int position) {
			return mEntries.get(position);
		}

		public long getItemId(int position) {
			// The row id is the article's store id.
			return mEntries.get(position).id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; the subtitle shows the magazine and the date, read as
			// milliseconds, in the default locale's date format.
			if (convertView == null)
				convertView = LayoutInflater.from(LibraryActivity.this).inflate(R.layout.newsstand_row, parent, false);
			StoreService.LibraryEntry entry = mEntries.get(position);
			((TextView) convertView.findViewById(R.id.newsstandRowTitle)).setText(entry.name);
			((TextView) convertView.findViewById(R.id.newsstandRowSubtitle)).setText(entry.magazine + "  "
					+ DateFormat.getDateInstance().format(new Date(entry.date)));
			return convertView;
		}
	}
}
