/*
 * Runs the account flows. Dialogs built on the UI thread queue login, forgot-password and nickname
 * requests on a RequestsThread that is started on demand, and that thread answers through this
 * object's own callbacks. The callbacks run off the UI thread, so every toast, dialog change and
 * result is posted to a main-looper Handler. Login state lives in the static AccountConstants,
 * guarded by AccountConstants.sem, and is loaded from the .LoginData properties file once per
 * process. mLoginPending and mTransparent carry the kind of request in flight into the callbacks.
 */
package it.brinotor.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.resources.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's Brinotor account: the log-in dialog (log in, sign up, forgot password, later), the
 * nickname dialog and the requests behind them, sent on a RequestsThread with the URLs of
 * AccountConstants. A successful login fills AccountConstants and is kept in appPath/.LoginData.
 * The login result goes to the LoginResultListenerInterface: 0 = logged in, otherwise the HTTP
 * status or one of the AccountConstants error codes.
 */
public class AccountRequests implements AccountRequestsListenerInterface {

	public interface LoginResultListenerInterface {
		void getLoginResult(int result);
	}

	public interface OnLaterClickedInterface {
		void onLaterClicked();
	}

	private static final String LOGIN_DATA = ".LoginData";
	/**
	 * Set once the file has been read, written or deleted, so readLoginData loads it at most once
	 * per process and never overwrites values set since then.
	 */
	private static boolean sLoginDataRead = false;

	private final Context mContext;
	private final String mTag;
	/**
	 * Bound to the main looper: the RequestsThread callbacks run on their own thread and post here
	 * whenever they touch toasts, dialogs or the listener.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private RequestsThread mRequestsThread;
	private LoginResultListenerInterface mResultListener;
	private OnLaterClickedInterface mLaterListener;
	private ProgressDialog mProgress;
	private Dialog mAccountDialog;
	/**
	 * True from login() until notifyResult; failed() uses it to decide whether a network error
	 * ends a login with a result code or only shows a message.
	 */
	private boolean mLoginPending = false;
	/**
	 * Copied to the requests thread by login(); when true, the login callbacks show no toast.
	 */
	private boolean mTransparent = false;
	/**
	 * Held until the server accepts the update; doUpdateAccountCallback then stores it as the
	 * nickname.
	 */
	private String mPendingNickname;

	public AccountRequests(Context context, String tag) {
		mContext = context;
		mTag = tag;
	}

	/**
	 * Starts the thread at most once, and waitReady is called before returning, so callers such as
	 * login() queue their request only after it.
	 */
	public void startRequestsThread() {
		if (mRequestsThread == null) {
			mRequestsThread = new RequestsThread(mTag);
			mRequestsThread.setCallBackListener(this);
			mRequestsThread.start();
			mRequestsThread.waitReady();
		}
	}

	/**
	 * Asks the thread to quit and drops it; the next request starts a new one.
	 */
	public void stopRequestsThread() {
		if (mRequestsThread != null) {
			mRequestsThread.quitRequest();
			mRequestsThread = null;
		}
	}

	/** True once the user has logged in on this device (and the server has not refused him since). */
	public static boolean isUserRegistered() {
		// Loads .LoginData on the first call, so the answer holds from process start, even before
		// any login in this run.
		readLoginData();
		return AccountConstants.getUsername() != null && AccountConstants.getUserToken() != null;
	}

	public void setResultListener(LoginResultListenerInterface listener) {
		mResultListener = listener;
	}

	public void setOnLaterClickedListener(OnLaterClickedInterface listener) {
		mLaterListener = listener;
	}

	public void showBrinotorAccountDialog() {
		showBrinotorAccountDialog(null, 0, 0);
	}

	public void showBrinotorAccountDialogWithSize(int width, int height) {
		showBrinotorAccountDialog(null, width, height);
	}

	/**
	 * The log-in dialog. skip (may be null) also runs when Later is pressed; width and height of 0
	 * keep the dialog's own size.
	 */
	public void showBrinotorAccountDialog(final View.OnClickListener skip, int width, int height) {
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.account_dialog);
		final EditText email = (EditText) dialog.findViewById(R.id.accountEmail);
		final EditText password = (EditText) dialog.findViewById(R.id.accountPassword);
		// The last username may come from .LoginData, or from an attempt that did not end in a
		// 4xx, because login() sets it before the answer arrives.
		if (AccountConstants.getUsername() != null) email.setText(AccountConstants.getUsername());

		dialog.findViewById(R.id.accountLoginButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String user = email.getText().toString().trim();
				String pass = password.getText().toString();
				// Only the e-mail is trimmed; an empty e-mail or password stops here, before any
				// request.
				if (user.length() == 0 || pass.length() == 0) {
					Toast.makeText(mContext, R.string.account_enter_email_password, Toast.LENGTH_SHORT).show();
					return;
				}
				// The progress dialog is closed by onDismissDialogCallBack, not by this listener.
				showProgress();
				login(user, pass, false, false);
			}
		});
		dialog.findViewById(R.id.accountSignUpButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AccountConstants.getNewAccountUrl())));
			}
		});
		dialog.findViewById(R.id.accountForgotButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String user = email.getText().toString().trim();
				if (user.length() == 0) {
					Toast.makeText(mContext, R.string.account_enter_email, Toast.LENGTH_SHORT).show();
					return;
				}
				startRequestsThread();
				showProgress();
				// The answer comes back as doForgotPasswordCallback, which only shows a toast; the
				// log-in dialog stays open.
				mRequestsThread.forgotPasswordRequest(AccountConstants.getForgotPasswordUrl(user));
			}
		});
		dialog.findViewById(R.id.accountLaterButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Order: the dialog closes first, then skip runs, then the Later listener; skip
				// and the listener may each be null.
				dialog.dismiss();
				if (skip != null) skip.onClick(v);
				if (mLaterListener != null) mLaterListener.onLaterClicked();
			}
		});
		// Kept so that a successful login can close it from doLoginCallback; only the latest
		// dialog is remembered.
		mAccountDialog = dialog;
		dialog.show();
		// Both sizes must be positive; for example 600 by 0 keeps the dialog's own size.
		if (width > 0 && height > 0) {
			dialog.getWindow().setLayout(width, height);
		}
	}

	/**
	 * The account entry of the settings: the log-in dialog when no one is logged in; else the
	 * account's e-mail and nickname with change nickname, top contributors (RankingActivity) and
	 * log out.
	 */
	public void showAccountDialog() {
		// Goes through isUserRegistered, so this call may load .LoginData first.
		if (!isUserRegistered()) {
			showBrinotorAccountDialog();
			return;
		}
		String nickname = AccountConstants.getNickname();
		CharSequence[] items = { mContext.getString(R.string.account_nickname_title), mContext.getString(R.string.account_ranking),
				mContext.getString(R.string.account_logout) };
		// The title is the e-mail, followed by the nickname in brackets when the nickname is not
		// empty, e.g. "name (Skipper)".
		new AlertDialog.Builder(mContext)
			.setTitle(AccountConstants.getUsername() + (nickname.length() > 0 ? " (" + nickname + ")" : ""))
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the index in items: 0 changes the nickname, 1 opens the ranking, 2
					// logs out.
					if (which == 0) {
						showUpdateDialog(AccountConstants.getId());
					} else if (which == 1) {
						Intent ranking = new Intent(mContext, RankingActivity.class);
						// The ranking screen gets the application token from GetToken, not the
						// user token.
						ranking.putExtra("token", GetToken.GETTOKENINSTANCE.getToken());
						mContext.startActivity(ranking);
					} else {
						logout();
						Toast.makeText(mContext, R.string.account_logged_out, Toast.LENGTH_SHORT).show();
					}
				}
			})
			.show();
	}

	/** Forgets the login: the account's data here, in the products manager and in appPath/.LoginData. */
	public static void logout() {
		// Every field is cleared under AccountConstants.sem, so readers see either the whole login
		// or none of it; if the products manager is configured, it loses its user token too.
		synchronized (AccountConstants.sem) {
			AccountConstants.setUsername(null);
			AccountConstants.setPassword(null);
			AccountConstants.setUserToken(null);
			AccountConstants.setTokenExpiresAt(null);
			AccountConstants.setNickname(null);
			AccountConstants.setId(0);
			AccountConstants.setEmailConfirmed(false);
			if (InAppProductsManager.isConfigured())
				InAppProductsManager.getInstance().SetUserToken("");
			new File(ApplicationCommonPaths.appPath, LOGIN_DATA).delete();
			// Marks the data as read so that readLoginData does not look for the deleted file
			// again in this process.
			sLoginDataRead = true;
		}
	}

	/** Asks for the nickname of the account userId and sends it to the server. */
	public void showUpdateDialog(final int userId) {
		final EditText nickname = new EditText(mContext);
		nickname.setHint(R.string.account_nickname_hint);
		nickname.setInputType(InputType.TYPE_CLASS_TEXT);
		new AlertDialog.Builder(mContext)
			.setTitle(R.string.account_nickname_title)
			.setView(nickname)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String nick = nickname.getText().toString().trim();
					// A nickname that is empty after trimming sends nothing, and the dialog still
					// closes.
					if (nick.length() == 0) return;
					// Overwritten if a second update is sent before the first answer arrives.
					mPendingNickname = nick;
					startRequestsThread();
					showProgress();
					mRequestsThread.updateAccountRequest(AccountConstants.getUpdateAccountUrl(userId, nick));
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * Logs in again with the stored credentials, ahead of other requests; transparent shows no
	 * progress and no error. The result reaches the LoginResultListenerInterface.
	 */
	public void doLoginSync(String user, String pass, boolean transparent) {
		// Missing credentials end at once with FORBIDDEN, posted like any other result, and no
		// thread is started.
		if (user == null || pass == null) {
			notifyResult(AccountConstants.FORBIDDEN);
			return;
		}
		if (!transparent) showProgress();
		// atFront true puts this login ahead of the requests already queued on the thread.
		login(user, pass, transparent, true);
	}

	/**
	 * The credentials go into AccountConstants before the answer, so writeLoginData later stores
	 * exactly the pair that succeeded; a 4xx answer clears them again through logout.
	 */
	private void login(String user, String pass, boolean transparent, boolean atFront) {
		startRequestsThread();
		mLoginPending = true;
		mTransparent = transparent;
		AccountConstants.setUsername(user);
		AccountConstants.setPassword(pass);
		if (transparent) mRequestsThread.setTrasparent(); else mRequestsThread.setNotTrasparent();
		String url = AccountConstants.getLoginUrl(user, pass);
		if (atFront) mRequestsThread.loginRequestAtFront(url); else mRequestsThread.loginRequest(url);
	}

	private void showProgress() {
		// Reuses a dialog that is already showing, so two requests in a row show a single progress
		// dialog.
		if (mProgress == null || !mProgress.isShowing()) {
			mProgress = ProgressDialog.show(mContext, null, mContext.getString(R.string.account_please_wait), true);
		}
	}

	private void message(final int resId) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(mContext, resId, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void notifyResult(final int result) {
		// Cleared on the calling thread before the post, so a later failure is no longer taken as
		// a login failure.
		mLoginPending = false;
		mHandler.post(new Runnable() {
			public void run() {
				if (mResultListener != null) mResultListener.getLoginResult(result);
			}
		});
	}

	/** A request failed before any answer: a login gets result code, anything else a message. */
	private void failed(int code) {
		// For a login, the listener gets the code, and a transparent login shows nothing else; for
		// any other request the user only sees the toast.
		if (mLoginPending) {
			if (!mTransparent) message(R.string.account_network_error);
			notifyResult(code);
		} else {
			message(R.string.account_network_error);
		}
	}

	// ---- RequestsThread callbacks (on the requests thread) ----

	public void doQuitCallback() {
		Log.d(mTag, "account requests thread stopped");
	}

	public void onDismissDialogCallBack() {
		mHandler.post(new Runnable() {
			public void run() {
				if (mProgress != null && mProgress.isShowing()) mProgress.dismiss();
				mProgress = null;
			}
		});
	}

	public void doLoginCallback(String msg, int httpStatus) {
		Log.i(mTag, msg + " login status " + httpStatus);
		// Any 4xx forgets the stored login, so isUserRegistered turns false. A 403 is passed on as
		// FORBIDDEN and other statuses as they are; e.g. a 500 gives result 500 and keeps the
		// login.
		if (httpStatus >= 400 && httpStatus < 500) logout();
		if (!mTransparent) message(R.string.account_login_failed);
		notifyResult(httpStatus == 403 ? AccountConstants.FORBIDDEN : httpStatus);
	}

	/**
	 * The answer holds "token" and "token_expires_at", and "user" with "id", "nickname" and
	 * "email_confirmed" (each key is also taken from the top level when "user" lacks it).
	 */
	public void doLoginCallback(String msg, String json, int transparent) {
		// Only the token is required: a missing token throws and ends as
		// ILLEGAL_ARGUMENT_EXCEPTION, while the other keys fall back to null, "", 0 and false.
		try {
			JSONObject root = new JSONObject(json);
			JSONObject user = root.optJSONObject(AccountConstants.USER);
			// Without a "user" object, every key is read from the top level.
			if (user == null) user = root;
			// The fields and the file are written under the lock, so readLoginData and logout
			// cannot interleave with them.
			synchronized (AccountConstants.sem) {
				AccountConstants.setUserToken(pick(root, user, AccountConstants.TOKEN).getString(AccountConstants.TOKEN));
				AccountConstants.setTokenExpiresAt(pick(root, user, AccountConstants.TOKENEXPIRESAT).optString(AccountConstants.TOKENEXPIRESAT, null));
				AccountConstants.setNickname(pick(root, user, AccountConstants.NICKNAME).optString(AccountConstants.NICKNAME, ""));
				AccountConstants.setId(pick(root, user, AccountConstants.ID).optInt(AccountConstants.ID, 0));
				AccountConstants.setEmailConfirmed(pick(root, user, AccountConstants.EMAILCONFIRMED).optBoolean(AccountConstants.EMAILCONFIRMED, false));
				writeLoginData();
			}
			// Closes the log-in dialog on the UI thread; the progress dialog is left to
			// onDismissDialogCallBack.
			mHandler.post(new Runnable() {
				public void run() {
					if (mAccountDialog != null && mAccountDialog.isShowing()) mAccountDialog.dismiss();
					mAccountDialog = null;
				}
			});
			notifyResult(0);
		} catch (JSONException e) {
			Log.e(mTag, "login answer not readable: " + e);
			if (!mTransparent) message(R.string.account_login_failed);
			notifyResult(AccountConstants.ILLEGAL_ARGUMENT_EXCEPTION);
		}
	}

	/**
	 * Checked key by key, e.g. a token at the top level is found there even when "id" sits under
	 * "user".
	 */
	private static JSONObject pick(JSONObject root, JSONObject user, String key) {
		return user.has(key) ? user : root;
	}

	public void doForgotPasswordCallback(String msg, int httpStatus) {
		Log.i(mTag, msg);
		// Only 200 counts as sent; any other status shows the error text.
		message(httpStatus == 200 ? R.string.account_password_sent : R.string.account_password_error);
	}

	/** The nickname is kept once the server accepts it, and counts as a good login (result 0). */
	public void doUpdateAccountCallback(String msg, int httpStatus) {
		Log.i(mTag, msg);
		// Any other status keeps the old nickname and sends no result to the listener.
		if (httpStatus == 200) {
			synchronized (AccountConstants.sem) {
				AccountConstants.setNickname(mPendingNickname);
				writeLoginData();
			}
			notifyResult(0);
		} else {
			message(R.string.account_nickname_error);
		}
	}

	public void onClientProtocolException(String msg) {
		Log.e(mTag, "client protocol: " + msg);
		// Each network failure first closes the progress dialog, then reports through failed(),
		// which chooses between a login result and a toast.
		onDismissDialogCallBack();
		failed(AccountConstants.CLIENT_PROTOCOL_EXCEPTION);
	}

	public void onIoException(String msg) {
		Log.e(mTag, "io: " + msg);
		onDismissDialogCallBack();
		failed(AccountConstants.IO_EXCEPTION);
	}

	public void onIllegalArgumentException(String msg) {
		Log.e(mTag, msg);
		onDismissDialogCallBack();
		failed(AccountConstants.ILLEGAL_ARGUMENT_EXCEPTION);
	}

	// ---- login data kept between runs ----

	public static void readLoginData() {
		synchronized (AccountConstants.sem) {
			// A null appPath returns without setting the flag, so a later call tries again once
			// the path is known.
			if (sLoginDataRead || ApplicationCommonPaths.appPath == null) return;
			sLoginDataRead = true;
			File f = new File(ApplicationCommonPaths.appPath, LOGIN_DATA);
			if (!f.exists()) return;
			Properties p = new Properties();
			try {
				FileInputStream in = new FileInputStream(f);
				p.load(in);
				in.close();
			} catch (IOException e) {
				Log.e("AccountRequests", "cannot read " + f + ": " + e);
				return;
			}
			// Keys missing from the file give null, so isUserRegistered needs both a username line
			// and a token line.
			AccountConstants.setUsername(p.getProperty(AccountConstants.USER));
			AccountConstants.setPassword(p.getProperty("password"));
			AccountConstants.setUserToken(p.getProperty(AccountConstants.TOKEN));
			AccountConstants.setTokenExpiresAt(p.getProperty(AccountConstants.TOKENEXPIRESAT));
			AccountConstants.setNickname(p.getProperty(AccountConstants.NICKNAME));
			// A missing id becomes 0; a non-numeric one throws NumberFormatException out of this
			// method.
			AccountConstants.setId(Integer.parseInt(p.getProperty(AccountConstants.ID, "0")));
			// parseBoolean gives false for a missing key.
			AccountConstants.setEmailConfirmed(Boolean.parseBoolean(p.getProperty(AccountConstants.EMAILCONFIRMED)));
		}
	}

	private static void writeLoginData() {
		// Its callers hold AccountConstants.sem; the flag stops a later readLoginData from loading
		// the file over these values.
		sLoginDataRead = true;
		Properties p = new Properties();
		put(p, AccountConstants.USER, AccountConstants.getUsername());
		put(p, "password", AccountConstants.getPassword());
		put(p, AccountConstants.TOKEN, AccountConstants.getUserToken());
		put(p, AccountConstants.TOKENEXPIRESAT, AccountConstants.getTokenExpiresAt());
		put(p, AccountConstants.NICKNAME, AccountConstants.getNickname());
		// The id and email_confirmed are always written; the other keys are left out when null,
		// and so read back as null.
		p.setProperty(AccountConstants.ID, String.valueOf(AccountConstants.getId()));
		p.setProperty(AccountConstants.EMAILCONFIRMED, String.valueOf(AccountConstants.getEmailConfirmed()));
		try {
			FileOutputStream out = new FileOutputStream(new File(ApplicationCommonPaths.appPath, LOGIN_DATA));
			p.store(out, "Brinotor account");
			out.close();
		} catch (IOException e) {
			Log.e("AccountRequests", "cannot write login data: " + e);
		}
	}

	/**
	 * Properties does not accept null values, so null fields are skipped instead of stored.
	 */
	private static void put(Properties p, String key, String value) {
		if (value != null) p.setProperty(key, value);
	}
}
