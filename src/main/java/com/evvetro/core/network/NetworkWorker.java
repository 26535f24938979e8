package com.evvetro.core.network;

import com.evvetro.core.internal.CoreActivity;
import com.evvetro.core.internal.CoreApplication;
import com.evvetro.core.utilities.Dbg;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Runs one NetworkRequest on a NetworkManager thread and hands the NetworkResponse back to the
 * activity that sent it, on its UI thread. The worker is the request's response listener: a
 * request that was cancelled or sent again meanwhile does not get this worker's result.
 * A request that gets no answer at all is tried again up to NetworkManager.MAX_RETRIES times.
 */
public class NetworkWorker implements Runnable {

	private final NetworkManager manager;
	private final CoreActivity activity;
	private final NetworkRequest request;

	public NetworkWorker(NetworkManager manager, CoreActivity activity, NetworkRequest request) {
		this.manager = manager;
		this.activity = activity;
		this.request = request;
		request.updateResponseListener(this);
	}

	@Override
	public void run() {
		CoreApplication app = (CoreApplication) activity.getApplication();
		NetworkResponse response;
		request.setActive(true);
		if (request.getMethod() == NetworkRequest.Method.LOCAL_TASK) {
			response = new NetworkResponse(request, null);
			if (!request.isCanceled()) {
				try {
					request.getTask().run();
				} catch (RuntimeException e) {
					Dbg.logE(this, "Local task failed", e);
					response.setFailedLocal(true);
				}
			}
		} else {
			HttpResponse httpResponse = null;
			request.log(app);
			while (httpResponse == null && !request.isCanceled()) {
				try {
					httpResponse = manager.getHttpClient().execute(request.generateHttpReq(app));
				} catch (IOException e) {
					Dbg.logE(this, "Request failed: " + request.getURL(app), e);
					if (request.getRetryCount() >= NetworkManager.MAX_RETRIES) break;
					request.incrementRetryCount();
				}
			}
			response = new NetworkResponse(request, httpResponse);
			response.log(app);
		}
		request.setActive(false);

		final NetworkResponse result = response;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (request.isCanceled() || request.getResponseListener() == NetworkWorker.this) {
					request.unlinkResponseListener();
					activity.onResponse(request, result);
				}
			}
		});
	}
}
