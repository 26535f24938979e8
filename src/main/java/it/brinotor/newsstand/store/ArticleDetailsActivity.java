/*
 * Builds the screen from the article JSON, either at once or after a background fetch, and keeps
 * the download button in step with the bound StoreService. Each network call (details, reviews,
 * rating or review send) runs on its own thread and posts its result to mHandler, so views are
 * touched only on the main thread and are skipped once the activity is finishing. showArticle is
 * the hub: it stores mArticle, fills the views, refreshes the button and starts the reviews load.
 * A successful send runs it again with the store's answer. The button needs both mArticle and
 * mService, so both showArticle and onServiceConnected call updateButton, and the later of the two
 * sets its state.
 */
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import it.brinotor.newsstand.reader.NewsreaderActivity;
import it.brinotor.resources.R;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store article: name, magazine, language, description, and a button that downloads it
 * into the library (StoreService) or, once downloaded, opens it in the reader. The article comes
 * as extra "article" (its store JSON, from the store's lists and notifications) or "articleId"
 * (from the quick info list; its details are then asked to the store). A download answers
 * RESULT_ARTICLE_DOWNLOADED (12). Pushed on a store tab, Back returns to the tab's list.
 * Below: the article's rating (the stars and Rate send the user's own), its reviews, newest
 * first, and a form to write one.
 */
public class ArticleDetailsActivity extends Activity implements View.OnClickListener, StoreService.DownloadListener {

	private static final String TAG = "ArticleDetailsActivity";
	public static final int RESULT_ARTICLE_DOWNLOADED = 12;

	/**
	 * Created during construction on the main thread, so the runnables the worker threads post to
	 * it run on the main thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Null until showArticle runs; onClick and updateButton check it before use.
	 */
	private JSONObject mArticle;
	/**
	 * Set and cleared by mConnection; while it is null, updateButton keeps the button disabled and
	 * the main button's click does nothing.
	 */
	private StoreService mService;
	private Button mButton;
	private View mProgress;
	private TextView mMessage;
	private RatingBar mRating;
	private LinearLayout mReviews;
	private EditText mReviewTitle;
	private EditText mReviewText;

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is StoreService's own StoreServiceBinder; updating here covers an article
			// that was shown before the service connected.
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
		mRating = (RatingBar) findViewById(R.id.detailsRating);
		mReviews = (LinearLayout) findViewById(R.id.detailsReviews);
		mReviewTitle = (EditText) findViewById(R.id.detailsReviewTitle);
		mReviewText = (EditText) findViewById(R.id.detailsReviewText);
		// Rate and Send share this activity's onClick with the download button, which tells the
		// three apart by view id.
		findViewById(R.id.detailsRateButton).setOnClickListener(this);
		findViewById(R.id.detailsReviewSend).setOnClickListener(this);

		// An "article" extra is shown at once; without it the id is fetched, and a missing id
		// becomes -1, which is passed to the store as is.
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
		// The connection may arrive before or after loadArticle finishes; updateButton handles
		// either order.
		bindService(new Intent(this, StoreService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService in onCreate.
		unbindService(mConnection);
		super.onDestroy();
	}

	/** Asks the store for the article's details (StoreConstants.getArticlesMetaInfoUrl). */
	private void loadArticle(final int id) {
		// Hidden again by showError, or by updateButton once both the article and the service are
		// there.
		mProgress.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				JSONObject article = null;
				try {
					JSONObject answer = StoreUtils.getJSON(StoreConstants.getArticlesMetaInfoUrl(id));
					// Accepts the article either wrapped as {"article": {...}} or as the bare
					// object.
					article = answer.has("article") ? answer.getJSONObject("article") : answer;
				} catch (IOException e) {
					Log.e(TAG, "article " + id + ": " + e);
				} catch (JSONException e) {
					Log.e(TAG, "article " + id + ": " + e);
				}
				// Null here stands for any failure, I/O or JSON.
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
		// Replaces any earlier article, as when a send returns the updated one.
		mArticle = article;
		((TextView) findViewById(R.id.detailsName)).setText(article.optString("name"));
		((TextView) findViewById(R.id.detailsMagazine)).setText(article.optString("magazine_name"));
		((TextView) findViewById(R.id.detailsLanguage)).setText(article.optString("language"));
		((TextView) findViewById(R.id.detailsDescription)).setText(article.optString("description"));
		// A missing rating shows 0 stars; the text shows the same value and ratings_count, which
		// is 0 when absent.
		mRating.setRating((float) article.optDouble("rating", 0));
		((TextView) findViewById(R.id.detailsRatingText)).setText(getString(R.string.newsstand_rating,
				article.optDouble("rating", 0), article.optInt("ratings_count")));
		// Clears an earlier error or send-failure message.
		mMessage.setVisibility(View.GONE);
		updateButton();
		// Reviews are reloaded on every showArticle, so a review just sent comes back with the
		// refreshed list.
		loadReviews(article.optInt("id"));
	}

	/** Asks the store for the article's reviews (first page) and lists them. */
	private void loadReviews(final int id) {
		// No progress indicator here; on failure the previous list stays.
		new Thread(new Runnable() {
			public void run() {
				List<JSONObject> list = null;
				try {
					// Only the first page (DEFAULT_PAGE, DEFAULT_PER_PAGE) is requested.
					list = StoreUtils.unwrap(StoreUtils.getJSON(StoreConstants.getReviewsByArticleUrl(id, StoreConstants.DEFAULT_PAGE,
							StoreConstants.DEFAULT_PER_PAGE, StoreUtils.getToken())), "reviews", "review");
				} catch (IOException e) {
					Log.e(TAG, "reviews of " + id + ": " + e);
				} catch (JSONException e) {
					Log.e(TAG, "reviews of " + id + ": " + e);
				}
				final List<JSONObject> reviews = list;
				mHandler.post(new Runnable() {
					public void run() {
						// A null list, from a failed request, leaves the current reviews
						// untouched.
						if (!isFinishing() && reviews != null)
							showReviews(reviews);
					}
				});
			}
		}, "article reviews " + id).start();
	}

	private void showReviews(List<JSONObject> reviews) {
		// Clears the old rows so that a reload does not duplicate them.
		mReviews.removeAllViews();
		for (JSONObject r : reviews) {
			// With attachToRoot false, the row takes its layout params from mReviews and is added
			// explicitly below.
			View row = LayoutInflater.from(this).inflate(R.layout.newsstand_row, mReviews, false);
			((TextView) row.findViewById(R.id.newsstandRowTitle)).setText(r.optString("title"));
			((TextView) row.findViewById(R.id.newsstandRowSubtitle)).setText(r.optString("review"));
			mReviews.addView(row);
		}
		((TextView) findViewById(R.id.detailsReviewsTitle)).setText(getString(R.string.newsstand_reviews, reviews.size()));
	}

	/**
	 * Sends the user's rating (rate 1..5) or else review to the store; its answer, the article as
	 * the store now has it, is shown again (with its reviews).
	 */
	private void send(final int rate, final String review, final String title) {
		// Only reached with mArticle set, because onClick checks it; the id is read on the main
		// thread before the worker starts.
		final int id = mArticle.optInt("id");
		mProgress.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				JSONObject article = null;
				try {
					// A null review selects the rating URL and ignores title. Otherwise the review
					// URL is used and rate is ignored.
					JSONObject answer = review == null ? StoreUtils.postJSON(StoreConstants.getArticleRateUrl(id, rate, StoreUtils.getToken()))
							: StoreUtils.postJSON(StoreConstants.getArticleReview(id, title, review, StoreUtils.getToken()));
					// Unlike loadArticle, the answer must wrap the article under "article";
					// otherwise the JSONException counts as a failure.
					article = answer.getJSONObject("article");
				} catch (IOException e) {
					Log.e(TAG, "article " + id + ": " + e);
				} catch (IllegalArgumentException e) {
					// StoreConstants.getArticleReview escapes only spaces: a quote makes no URL
					Log.e(TAG, "article " + id + ": " + e);
				} catch (JSONException e) {
					Log.e(TAG, "article " + id + ": " + e);
				}
				final JSONObject result = article;
				mHandler.post(new Runnable() {
					public void run() {
						if (isFinishing())
							return;
						// Hidden even on failure; unlike showError, a failed send keeps the button
						// and the current article.
						mProgress.setVisibility(View.GONE);
						if (result != null) {
							// The form is cleared only after a review is accepted, so a failed
							// send keeps the user's text.
							if (review != null) {
								mReviewTitle.setText("");
								mReviewText.setText("");
							}
							showArticle(result);
						} else {
							mMessage.setText(R.string.newsstand_send_failed);
							mMessage.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}, "article send " + id).start();
	}

	private void showError() {
		mProgress.setVisibility(View.GONE);
		mMessage.setText(R.string.alert_server_not_respond);
		mMessage.setVisibility(View.VISIBLE);
		// With mArticle null, later updateButton calls also keep the button disabled.
		mButton.setEnabled(false);
	}

	private void updateButton() {
		// If either the article or the service is missing, the button stays disabled until the
		// other call site runs.
		if (mArticle == null || mService == null) {
			mButton.setEnabled(false);
			return;
		}
		int id = mArticle.optInt("id");
		boolean downloading = mService.isArticleDownloading(id);
		// While a download runs, the progress shows and the button is disabled. The label reads
		// Read once the library holds the article, and Download otherwise.
		mProgress.setVisibility(downloading ? View.VISIBLE : View.GONE);
		mButton.setEnabled(!downloading);
		mButton.setText(mService.isArticleDownloaded(id) ? R.string.newsstand_read : R.string.newsstand_download);
	}

	public void onClick(View v) {
		if (mArticle != null && v.getId() == R.id.detailsRateButton) {
			// The stars are rounded, e.g. 3.5 becomes 4.
			send(Math.round(mRating.getRating()), null, null);
			return;
		}
		if (mArticle != null && v.getId() == R.id.detailsReviewSend) {
			// Blank or whitespace-only text sends nothing; when sent, the untrimmed text and title
			// go as typed.
			if (mReviewText.getText().toString().trim().length() > 0)
				send(0, mReviewText.getText().toString(), mReviewTitle.getText().toString());
			return;
		}
		// The remaining clicks come from the main button, which needs both the article and the
		// library service.
		if (mArticle == null || mService == null)
			return;
		int id = mArticle.optInt("id");
		StoreService.LibraryEntry entry = mService.getArticleById(id);
		// A downloaded article opens in the reader with its library id and magazine. Otherwise a
		// download starts.
		if (entry != null) {
			Intent i = new Intent(this, NewsreaderActivity.class);
			i.putExtra("ID", entry.id);
			i.putExtra("magazine", entry.magazine);
			startActivity(i);
		} else {
			mService.downloadArticle(mArticle, this);
			// downloadArticle has already marked the id as downloading, so this shows the progress
			// and disables the button at once.
			updateButton();
		}
	}

	public void onArticleDownloaded(StoreService.LibraryEntry entry) {
		// The caller learns that a download happened even if the user leaves without reading.
		setResult(RESULT_ARTICLE_DOWNLOADED);
		updateButton();
	}

	public void onArticleDownloadFailed(int articleId) {
		// The service drops the id from its downloading list before calling this, so the button is
		// enabled again.
		updateButton();
		mMessage.setText(R.string.newsstand_download_failed);
		mMessage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// When popFromStore returns false, the default Back handling applies.
		if (!StoreTabActivity.popFromStore(this))
			super.onBackPressed();
	}
}
