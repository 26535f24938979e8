/*
 * Shows the top-contributors ranking page, for a token passed in the launching intent, inside a
 * full-screen dialog that wraps a WebView. onCreate builds the URL and shows the dialog. When
 * loading fails, MyWebClient swaps the dialog for an error alert, and either the alert's close
 * button or the back key finishes the activity. onDestroy dismisses the dialog, destroys its
 * WebView, then clears mDialog so that late callbacks see null.
 */
package it.brinotor.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.brinotor.NavActivity;
import it.brinotor.resources.R;

@Deprecated
public class RankingActivity extends NavActivity  {
	private static final String TAG = "RankingActivity";
	private RankingDialog mDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extra = getIntent().getExtras();
		String token = extra.getString("token");
		// A missing token becomes a single space, which Uri.encode turns into "%20", so the URL
		// always carries a token parameter.
		if(token == null) token = " ";
		String abuseURL = String.format("%s/ugc/top_contributors?token=%s", "https://store.example", Uri.encode(token));
		Log.i(TAG, "Asking ranking");
		mDialog = new RankingDialog(this, R.style.Dialog_Fullscreen, abuseURL);
		
    	// Skips showing the window when the activity is already going away; the error alert below
    	// uses the same guard.
    	if (!isFinishing()) {
    		mDialog.show();	
    	}
	}

    
    @Override
    protected void onPause() {
    	super.onPause();
    }

    @Override
    protected void onResume() {
    	super.onResume();

    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (mDialog != null) {
    		mDialog.dismiss();
    		mDialog.mWebView.destroy();
    	}
    	mDialog = null;
    }
    
	private class MyWebClient extends WebViewClient {
		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// mDialog is null after onDestroy, so an error reported late is ignored instead of
			// opening an alert for a destroyed activity.
			if (mDialog == null) {
				return;
			}
			mDialog.dismiss();
			AlertDialog.Builder dialog = new AlertDialog.Builder(RankingActivity.this);
			dialog.setTitle(RankingActivity.this.getString(R.string.error));
			dialog.setMessage(RankingActivity.this.getString(R.string.alert_server_not_respond));
	    	dialog.setNeutralButton("close", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					RankingActivity.this.finish();
					
				}
			});
	    	if (!isFinishing()) {
	    		dialog.show();
	    	}
		}
	}
	
	private class RankingDialog extends Dialog {

		private WebView mWebView;

		public RankingDialog(Context context, int theme, String url) {
			super(context, theme);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			mWebView = new WebView(context);
			WebSettings webSettings = mWebView.getSettings();
			String useragent = webSettings.getUserAgentString();
			// present the page as a mobile browser
			if (!useragent.matches(".*Android.*Apple.*Mobile.*Safari.*")) {
				// Only the first "Safari" is replaced, so a user agent ending in "Chrome/X
				// Safari/Y" becomes "... Chrome/X Mobile Safari/Y".
				useragent = useragent.replaceFirst("Safari", "Mobile Safari");	
				webSettings.setUserAgentString(useragent);
			}
			
			setContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			mWebView.setWebViewClient(new MyWebClient());
			mWebView.loadUrl(url);
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent msg) {
			// Back stops the page load and closes both the dialog and the activity. The key event
			// is still passed to the base Dialog afterwards.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				mWebView.stopLoading();
				this.dismiss();
				RankingActivity.this.finish();
			}
			return super.onKeyDown(keyCode, msg);
		}
		
	}
 }
