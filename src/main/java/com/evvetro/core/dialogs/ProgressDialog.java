package com.evvetro.core.dialogs;

import android.os.Bundle;

import com.evvetro.core.internal.CoreActivity;

/**
 * The waiting dialog shown by a CoreActivity while a request runs: indeterminate, not cancelable,
 * with the message given in the arguments.
 */
public class ProgressDialog extends android.app.ProgressDialog {

	/** String resource id of the message */
	public static final String KEY_MESSAGE = "message";

	public ProgressDialog(CoreActivity activity, Bundle args) {
		super(activity);
		setIndeterminate(true);
		setCancelable(false);
		int msg = args == null ? 0 : args.getInt(KEY_MESSAGE, 0);
		if (msg != 0) setMessage(activity.getString(msg));
	}
}
