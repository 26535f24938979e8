package com.evvetro.core.internal;

import android.app.Application;
import android.os.Bundle;

import com.evvetro.core.dialogs.ProgressDialog;
import com.evvetro.core.network.NetworkManager;
import com.evvetro.core.utilities.Dbg;

/**
 * Base Application of the core library: gives the server base path (request paths are relative to
 * it), the debug level, the NetworkManager that runs requests and the waiting dialog of the
 * activities.
 */
public abstract class CoreApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Dbg.setConfig(getDebugConfig());
	}

	public abstract String getServerBasePath();

	public abstract Dbg.Config getDebugConfig();

	public abstract NetworkManager getNetworkManager();

	/**
	 * @param args	holds the message of the dialog under ProgressDialog.KEY_MESSAGE (string resource id)
	 */
	public abstract ProgressDialog newProgressDialog(CoreActivity activity, Bundle args);
}
