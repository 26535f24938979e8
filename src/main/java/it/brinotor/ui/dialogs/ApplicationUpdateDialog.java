package it.brinotor.ui.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import it.brinotor.hd.TranslucentDialog;
import it.brinotor.resources.R;

/**
 * Tells the user a new version of the application is available (MultiDialog type
 * ApplicationUpdate). "Update" opens the application's page in the Play store; every button
 * closes the dialog.
 */
public class ApplicationUpdateDialog extends TranslucentDialog {

	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View button) {
			if (button.getId() == R.id.positive_button)
				openStorePage();
			dismiss();
		}
	};

	public ApplicationUpdateDialog(Context context) {
		super(context, R.style.MultiDialog, false);
		setNoTitleFeature();
		setContentView(R.layout.store_application_update_dialog);
		findViewById(R.id.update_close_button).setOnClickListener(buttonClickListener);
		findViewById(R.id.notnow_button).setOnClickListener(buttonClickListener);
		findViewById(R.id.positive_button).setOnClickListener(buttonClickListener);
	}

	private void openStorePage() {
		String packageName = getContext().getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			getContext().startActivity(intent);
		}
	}
}
