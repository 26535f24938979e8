package com.evvetro.core.internal;

import android.support.v4.app.FragmentActivity;
import android.os.Bundle;
import android.util.SparseArray;

import com.evvetro.core.dialogs.ProgressDialog;
import com.evvetro.core.network.NetworkRequest;
import com.evvetro.core.network.NetworkResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Base Activity of the core library (a support FragmentActivity: its screens show dialog
 * fragments). It sends NetworkRequests through the application's NetworkManager, shows a waiting
 * dialog for requests that have a waiting message, and gets the responses back on the UI thread in
 * onRequestFinished. Requests still running when the activity
 * is destroyed are cancelled.
 */
public class CoreActivity extends FragmentActivity {

	private final List<NetworkRequest> requests = new ArrayList<NetworkRequest>();
	private final SparseArray<ProgressDialog> dialogs = new SparseArray<ProgressDialog>();
	private int nextDialogIndex = 0;

	public CoreApplication getCoreApplication() {
		return (CoreApplication) getApplication();
	}

	/**
	 * Runs the request in the background; the result comes to onRequestFinished.
	 */
	public void sendRequest(NetworkRequest req) {
		requests.add(req);
		if (req.getWaitingMessage() != 0) {
			Bundle args = new Bundle();
			args.putInt(ProgressDialog.KEY_MESSAGE, req.getWaitingMessage());
			ProgressDialog dialog = getCoreApplication().newProgressDialog(this, args);
			dialog.show();
			int index = nextDialogIndex++;
			dialogs.put(index, dialog);
			req.setDialogIndex(index);
		}
		getCoreApplication().getNetworkManager().execute(this, req);
	}

	/**
	 * Called by the NetworkWorker on the UI thread when a request sent by this activity ends.
	 * A successful local task runs its doAfter here; a failed request that closes the activity
	 * finishes it.
	 */
	public void onResponse(NetworkRequest req, NetworkResponse resp) {
		requests.remove(req);
		ProgressDialog dialog = dialogs.get(req.getDialogIndex());
		if (dialog != null) {
			dialogs.remove(req.getDialogIndex());
			if (dialog.isShowing()) dialog.dismiss();
		}
		if (req.isCanceled()) return;

		boolean ok = req.getMethod() == NetworkRequest.Method.LOCAL_TASK ? !resp.isFailedLocal() : resp.isSuccessful();
		if (ok && req.getTask() != null) {
			req.getTask().doAfter(this);
		}
		if (!ok) {
			resp.logWarn(getCoreApplication());
		}
		onRequestFinished(req, resp);
		if (!ok && req.getClosesActivityIfFailed()) {
			finish();
		}
	}

	/**
	 * Override to handle the response of a request sent with sendRequest.
	 */
	protected void onRequestFinished(NetworkRequest req, NetworkResponse resp) {
	}

	@Override
	protected void onDestroy() {
		for (NetworkRequest req : requests) req.cancel();
		requests.clear();
		for (int i = 0; i < dialogs.size(); i++) {
			if (dialogs.valueAt(i).isShowing()) dialogs.valueAt(i).dismiss();
		}
		dialogs.clear();
		super.onDestroy();
	}
}
