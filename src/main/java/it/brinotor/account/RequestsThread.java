/*
 * Runs account HTTP requests on a dedicated looper thread, so login, password reset and account
 * update stay off the caller's thread. Callers start the thread, call waitReady until run has
 * published requestsHandler, then post work through the request methods. Each of those wraps a URL
 * string in a Message whose what is an AccountConstants code. handleMessage lazily creates one
 * DefaultHttpClient, runs the matching request and reports the status, body or exception through
 * the listener. A QUIT message notifies the listener, drops the handler so later posts are
 * ignored, stops the looper and shuts the client's connections down.
 */
package it.brinotor.account;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RequestsThread extends Thread {

	/**
	 * Created on the worker thread by the first non-QUIT message and reused for every later
	 * request, so cookies added to its store persist between requests.
	 */
	private DefaultHttpClient mHttpClient;
	private final String TAG = "REQUESTSTHREAD";
	/**
	 * Volatile so that posting threads see the handler once run creates it. It is set back to null
	 * on QUIT.
	 */
	private volatile Handler requestsHandler = null;

	/**
	 * Either 0 or 1, handed unchanged to doLoginCallback along with the login response body.
	 */
	private int transparentLogin = 0;

	private AccountRequestsListenerInterface callBackListener=null;


	private void initConnection() {
		if(mHttpClient==null) {
			HttpParams requestParams = new BasicHttpParams();
			HttpConnectionParams.setStaleCheckingEnabled(requestParams, false);
			// Both the connect and read timeouts are 10 seconds, so a stalled server ends up as an
			// IOException routed to onIoException.
			HttpConnectionParams.setConnectionTimeout(requestParams, 10000);
			HttpConnectionParams.setSoTimeout(requestParams, 10000);

			mHttpClient = new DefaultHttpClient(requestParams);
			mHttpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "=~/Android.*Apple.*Mobile.*Safari/");
		}
	}

	public RequestsThread(String name) {
		super();
		this.setName(name);
	}

	public void setCallBackListener(AccountRequestsListenerInterface accountRequestsListener) {
		this.callBackListener = accountRequestsListener;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void run() {
		// prepare must run before the Handler is built so that the handler binds to this thread's
		// queue. loop then blocks until QUIT calls quit.
		Looper.prepare();
		requestsHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if(msg.what!=0) {
					initConnection();
				}
				switch(msg.what) {
					case AccountConstants.QUIT: {
						Log.i(TAG, "Handler QUIT");
						if(callBackListener!=null) {
							callBackListener.doQuitCallback();
						}
						callBackListener=null;
						// With the handler cleared, the request methods drop later posts. quit
						// lets this message finish and discards anything still queued behind it.
						requestsHandler=null;
						getLooper().quit();
						if(mHttpClient!=null) {
							mHttpClient.getConnectionManager().shutdown();
						}
					}
					break;
					case AccountConstants.LOGIN: {
						getLoginInformation((String) msg.obj);
					}
					break;
					case AccountConstants.FORGOT_PASSWORD:
						getForgotPasswordInformation((String) msg.obj);
						break;
					case AccountConstants.UPDATE_ACCOUNT:
						getUpdateAccountInformation((String) msg.obj);
						break;
					default:
				}
			}
		};
		Looper.loop();
	}

	public void setTrasparent() {
		transparentLogin = 1;
	}

	public void setNotTrasparent() {
		transparentLogin = 0;
	}

	public void loginRequest(String msg) {
		boolean received;
		// Each request method reads the volatile field once into a local, so a QUIT clearing it
		// between the null check and the send cannot cause a NullPointerException. A post made
		// after QUIT is silently dropped.
		Handler handler = requestsHandler;
		if(handler!=null) {
			// hasMessages(0) reports whether a QUIT message is still pending, not whether the
			// looper has stopped.
			Log.d(TAG, "loginRequest: requestsHandler has quit? " + handler.hasMessages(0));
			received = handler.sendMessage(Message.obtain(handler, AccountConstants.LOGIN, 0, 0, msg));
			Log.d(TAG, "loginRequest: login received: " + received);
		}
	}

	public void loginRequestAtFront(String msg) {
		Handler handler = requestsHandler;
		if(handler!=null) {
			// Jumps ahead of anything already queued, including a pending QUIT, so this login runs
			// next.
			handler.sendMessageAtFrontOfQueue(Message.obtain(handler, AccountConstants.LOGIN, 0, 0, msg));
		}
	}

	public void forgotPasswordRequest(String msg) {
		Handler handler = requestsHandler;
		if(handler!=null) {
			handler.sendMessage(Message.obtain(handler, AccountConstants.FORGOT_PASSWORD, 0, 0, msg));
		}
	}

	public void updateAccountRequest(String msg) {
		Handler handler = requestsHandler;
		if(handler!=null) {
			handler.sendMessage(Message.obtain(handler, AccountConstants.UPDATE_ACCOUNT, 0, 0, msg));
		}
	}

	public void quitRequest() {
		Log.i(TAG, "quitRequest");
		Handler handler = requestsHandler;
		if(handler!=null) {
			handler.sendMessage(Message.obtain(handler, AccountConstants.QUIT, 0, 0, null));
		}
	}

	/**
	 * POSTs to the given URL and returns the body stream only for status 200. Any other status, or
	 * a caught exception, returns null after the listener is told. It relies on mHttpClient
	 * already existing, which handleMessage ensures on this thread, and the caller must close the
	 * returned stream.
	 */
	public InputStream executeLoginRequest(String msg) {
		boolean error = true;
		InputStream content = null;
		HttpPost mHttpPost;
		try {
			mHttpPost = new HttpPost(msg);
			Log.i(TAG,"Login request");
			HttpResponse mResponse = mHttpClient.execute(mHttpPost);
			error = false;
			if (mResponse != null) {
				if (mResponse.getStatusLine().getStatusCode() == 200) {
					content = mResponse.getEntity().getContent();
				} else if (mResponse.getStatusLine().getStatusCode() == 403) {
					// clean token
					AccountConstants.setUserToken(null);
					// On a 403 the stored session is discarded: token and password are cleared and
					// the saved .LoginData file is deleted.
					AccountConstants.setPassword(null);
					File f = new File(ApplicationCommonPaths.appPath,".LoginData");
					if (f.exists()) {
						f.delete();
					}
					error = true;
				} else {
					error = true;
				}
				if (error) {
					Log.i(TAG,"Login status: " + mResponse.getStatusLine().getStatusCode());
					// read to the end: the client's one connection is free for the next request
					if (mResponse.getEntity() != null) mResponse.getEntity().consumeContent();
					if (callBackListener!=null) {
						callBackListener.onDismissDialogCallBack();
						callBackListener.doLoginCallback("getting an", mResponse.getStatusLine().getStatusCode());
					}
				}
			}
		} catch (ClientProtocolException e) {
			if (callBackListener!=null) {
				callBackListener.onDismissDialogCallBack();
				callBackListener.onClientProtocolException("doLogin");
			}
			e.printStackTrace();
		} catch (IOException e) {
			if (callBackListener!=null) {
				callBackListener.onDismissDialogCallBack();
				callBackListener.onIoException("doLogin");
			}
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			if (callBackListener!=null) {
				callBackListener.onDismissDialogCallBack();
				callBackListener.onIllegalArgumentException("Illegal argument - doLogin");
			}
			e.printStackTrace();
		}
		return content;
	}

	private boolean getLoginInformation(String msg) {
		InputStream is = executeLoginRequest(msg);
		if (is != null) {
			// Copies the body in 2048-byte chunks until read returns -1. The finally block closes
			// the stream whether copying succeeds or fails.
			byte data[] = new byte[2048];
			ByteArrayOutputStream jsonLoginString = new ByteArrayOutputStream();
			int length;
			try {
				while ((length = is.read(data, 0, data.length)) >= 0) {
					jsonLoginString.write(data, 0, length);
				}
			} catch (IOException e) {
				if (callBackListener!=null) {
					callBackListener.onDismissDialogCallBack();
					callBackListener.onIoException("doLogin");
				}
				e.printStackTrace();
				return false;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (callBackListener!=null) {
				callBackListener.onDismissDialogCallBack();
				// toString decodes the collected bytes with the platform default charset.
				callBackListener.doLoginCallback("Login callback ",jsonLoginString.toString(),transparentLogin);
			}
			return true;
		} else {
			return false;
		}
	}

	public void getForgotPasswordInformation(String msg) {
		HttpGet mHttpGet = new HttpGet();
		Log.i(TAG,"Forgot password url: " + msg);
		try {
			mHttpGet.setURI(URI.create(msg));
			HttpResponse mResponse = mHttpClient.execute(mHttpGet);
			if (mResponse != null) {
				int code = mResponse.getStatusLine().getStatusCode();
				// The body is drained unread because only the status code is reported. The
				// listener gets that code for every response, 200 or not.
				if (mResponse.getEntity() != null) mResponse.getEntity().consumeContent();
				if (code != 200) {
					Log.i(TAG,"Forgot password status: " + mResponse.getStatusLine().getStatusCode());
				}
				if (callBackListener!=null) {
					callBackListener.onDismissDialogCallBack();
					callBackListener.doForgotPasswordCallback("forgot password status" + code,code);
				}
			}
		} catch (ClientProtocolException e) {
			if (callBackListener!=null) {
				callBackListener.onClientProtocolException("Client protocol - getForgotPasswordInformation");
			}
			e.printStackTrace();
		} catch (IOException e) {
			if (callBackListener!=null) {
				callBackListener.onIoException("IO - getForgotPasswordInformation");
			}
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			if (callBackListener!=null) {
				callBackListener.onIllegalArgumentException("Illegal argument - getForgotPasswordInformation");
			}
			e.printStackTrace();
		}
	}

	public void getUpdateAccountInformation(String msg) {
		HttpPut mHttpPut = new HttpPut();

		// The update is authorised by a remember_token cookie that carries the current user token
		// and is scoped to the store host. It is added to the client's shared cookie store before
		// the PUT is sent.
		BasicClientCookie mBasicClientCookie = new BasicClientCookie("remember_token", AccountConstants.getUserToken());
		mBasicClientCookie.setDomain(URI.create("http://store.example").getHost());
		Log.i(TAG,"getUpdateAccountInformation: " + msg);
		mHttpClient.getCookieStore().addCookie(mBasicClientCookie);

		try {
			mHttpPut.setURI(URI.create(msg));
			HttpResponse mResponse = mHttpClient.execute(mHttpPut);
			if (mResponse!=null) {
				int code = mResponse.getStatusLine().getStatusCode();
				if (mResponse.getEntity() != null) mResponse.getEntity().consumeContent();
				if (code != 200) {
					Log.i(TAG,"getUpdateAccountInformation, status not OK, cannot proceed");
				}
				if (callBackListener!=null) {
					callBackListener.onDismissDialogCallBack();
					callBackListener.doUpdateAccountCallback("update account status " + code,code);
				}
			}
		} catch (ClientProtocolException e) {
			if (callBackListener!=null) {
				callBackListener.onClientProtocolException("Client protocol - getUpdateAccountInformation");
			}
			e.printStackTrace();
		} catch (IOException e) {
			if (callBackListener!=null) {
				callBackListener.onIoException("IO - getUpdateAccountInformation");
			}
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			if (callBackListener!=null) {
				callBackListener.onIllegalArgumentException("Illegal argument - getUpdateAccountInformation");
			}
			e.printStackTrace();
		}
	}

	/**
	 * Busy-waits with yield until run has created the handler. The field is null both before start
	 * and after QUIT, so a call made in either state keeps spinning.
	 */
	public void waitReady() {
		while (requestsHandler==null) {
			Thread.yield();
		}
	}
}
