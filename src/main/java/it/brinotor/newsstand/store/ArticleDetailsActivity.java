package it.brinotor.newsstand.store;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.brinotor.newsstand.reader.NewsreaderActivity;
import it.brinotor.resources.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store article: name, magazine, language, description, and a button that downloads it
 * into the library (StoreService) or, once downloaded, opens it in the reader. The article comes
 * as extra "article" (its store JSON, from the store's lists and notifications) or "articleId"
 * (from the quick info list; its details are then asked to the store). A download answers
 * RESULT_ARTICLE_DOWNLOADED (12). Pushed on a store tab, Back returns to the tab's list.
 */
public class ArticleDetailsActivity extends Activity implements View.OnClickListener, StoreService.DownloadListener {

	private static final String TAG = "ArticleDetailsActivity";
	public static final int RESULT_ARTICLE_DOWNLOADED = 12;

	private final Handler mHandler = new Handler();
	private JSONObject mArticle;
	private StoreService mService;
	private Button mButton;
	private View mProgress;
	private TextView mMessage;

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((StoreService.StoreServiceBinder) service).getService();
			updateButton();
		}

		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsstand_article_details);
		mButton = (Button) findViewById(R.id.detailsButton);
		mButton.setOnClickListener(this);
		mProgress = findViewById(R.id.detailsProgress);
		mMessage = (TextView) findViewById(R.id.detailsMessage);

		String json = getIntent().getStringExtra("article");
		if (json != null) {
			try {
				showArticle(new JSONObject(json));
			} catch (JSONException e) {
				Log.e(TAG, "bad article " + json);
				showError();
			}
		} else {
			loadArticle(getIntent().getIntExtra("articleId", -1));
		}
		bindService(new Intent(this, StoreService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}

	/** Asks the store for the article's details (StoreConstants.getArticlesMetaInfoUrl). */
	private void loadArticle(final int id) {
		mProgress.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				JSONObject article = null;
				try {
					JSONObject answer = StoreUtils.getJSON(StoreConstants.getArticlesMetaInfoUrl(id));
					article = answer.has("article") ? answer.getJSONObject("article") : answer;
				} catch (IOException e) {
					Log.e(TAG, "article " + id + ": " + e);
				} catch (JSONException e) {
					Log.e(TAG, "article " + id + ": " + e);
				}
				final JSONObject result = article;
				mHandler.post(new Runnable() {
					public void run() {
						if (isFinishing())
							return;
						if (result != null)
							showArticle(result);
						else
							showError();
					}
				});
			}
		}, "article details " + id).start();
	}

	private void showArticle(JSONObject article) {
		mArticle = article;
		((TextView) findViewById(R.id.detailsName)).setText(article.optString("name"));
		((TextView) findViewById(R.id.detailsMagazine)).setText(article.optString("magazine_name"));
		((TextView) findViewById(R.id.detailsLanguage)).setText(article.optString("language"));
		((TextView) findViewById(R.id.detailsDescription)).setText(article.optString("description"));
		mMessage.setVisibility(View.GONE);
		updateButton();
	}

	private void showError() {
		mProgress.setVisibility(View.GONE);
		mMessage.setText(R.string.alert_server_not_respond);
		mMessage.setVisibility(View.VISIBLE);
		mButton.setEnabled(false);
	}

	private void updateButton() {
		if (mArticle == null || mService == null) {
			mButton.setEnabled(false);
			return;
		}
		int id = mArticle.optInt("id");
		boolean downloading = mService.isArticleDownloading(id);
		mProgress.setVisibility(downloading ? View.VISIBLE : View.GONE);
		mButton.setEnabled(!downloading);
		mButton.setText(mService.isArticleDownloaded(id) ? R.string.newsstand_read : R.string.newsstand_download);
	}

	public void onClick(View v) {
		if (mArticle == null || mService == null)
			return;
		int id = mArticle.optInt("id");
		StoreService.LibraryEntry entry = mService.getArticleById(id);
		if (entry != null) {
			Intent i = new Intent(this, NewsreaderActivity.class);
			i.putExtra("ID", entry.id);
			i.putExtra("magazine", entry.magazine);
			startActivity(i);
		} else {
			mService.downloadArticle(mArticle, this);
			updateButton();
		}
	}

	public void onArticleDownloaded(StoreService.LibraryEntry entry) {
		setResult(RESULT_ARTICLE_DOWNLOADED);
		updateButton();
	}

	public void onArticleDownloadFailed(int articleId) {
		updateButton();
		mMessage.setText(R.string.newsstand_download_failed);
		mMessage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		if (!StoreTabActivity.popFromStore(this))
			super.onBackPressed();
	}
}
