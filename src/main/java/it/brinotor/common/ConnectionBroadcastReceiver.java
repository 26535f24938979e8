/*
 * A single receiver, created lazily by register, is shared by every caller, while notifiers live
 * in a static list guarded by that list's own lock. Every path that reads the network state
 * (register, isConnectionEnabled and each broadcast) also writes the shared flag
 * ApplicationCommonCostants.isConnectionAlive, so the flag follows the latest check. Callers may
 * add or remove notifiers at any time, even from inside a callback.
 */
package it.brinotor.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the connectivity changes of the device and tells the registered notifiers when a
 * connection comes up (with its ConnectivityManager type) or goes away. The receiver registers
 * itself on the application context the first time it is needed.
 */
public class ConnectionBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = ConnectionBroadcastReceiver.class.getSimpleName();

	public interface ConnectionNotifier {
		void onConnectionActive(int type);
		void onConnectionGone();
	}

	/**
	 * Each notifier is held at most once, because addNotifier skips one already present.
	 */
	private static final List<ConnectionNotifier> sNotifiers = new ArrayList<ConnectionNotifier>();
	/**
	 * This is set once, inside the class-synchronized register. Nothing in this class unregisters
	 * the receiver.
	 */
	private static ConnectionBroadcastReceiver sReceiver = null;

	/**
	 * Registering first means later changes keep the flag current. The state is then read
	 * directly, so the answer does not wait for a broadcast.
	 */
	public static boolean isConnectionEnabled(Context context) {
		register(context);
		NetworkInfo info = getActiveNetworkInfo(context);
		ApplicationCommonCostants.isConnectionAlive = info != null && info.isConnected();
		return ApplicationCommonCostants.isConnectionAlive;
	}

	public static void addNotifier(ConnectionNotifier notifier) {
		// No context is passed here, so the application context is used. If it is null, register
		// does nothing and the notifier is only called once a later call registers the receiver.
		register(BrinotorApplication.getAppContext());
		synchronized (sNotifiers) {
			if (!sNotifiers.contains(notifier)) sNotifiers.add(notifier);
		}
	}

	public static void removeNotifier(ConnectionNotifier notifier) {
		synchronized (sNotifiers) {
			sNotifiers.remove(notifier);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = getActiveNetworkInfo(context);
		ApplicationCommonCostants.isConnectionAlive = info != null && info.isConnected();
		List<ConnectionNotifier> notifiers;
		synchronized (sNotifiers) {
			// The copy is iterated outside the lock. A callback can therefore add or remove
			// notifiers without a ConcurrentModificationException, and the lock is not held while
			// notifiers run.
			notifiers = new ArrayList<ConnectionNotifier>(sNotifiers);
		}
		if (info != null && info.isConnected()) {
			Log.d(TAG, "Connection active, type " + info.getType());
			for (ConnectionNotifier n : notifiers) n.onConnectionActive(info.getType());
		} else {
			Log.d(TAG, "Connection gone");
			for (ConnectionNotifier n : notifiers) n.onConnectionGone();
		}
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	private static synchronized void register(Context context) {
		// A null context returns before sReceiver is set, so a later call with a real context can
		// still register.
		if (sReceiver != null || context == null) return;
		sReceiver = new ConnectionBroadcastReceiver();
		context.getApplicationContext().registerReceiver(sReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// the state at registration, as the sticky connectivity broadcast gives it
		NetworkInfo info = getActiveNetworkInfo(context);
		ApplicationCommonCostants.isConnectionAlive = info != null && info.isConnected();
	}
}
