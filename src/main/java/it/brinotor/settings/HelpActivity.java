package it.brinotor.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

/**
 * The help page of the menu: how to use the map, quick info, markers and routes, search, charts
 * and settings, with the tutorial and the about page a tap away. Map (or BACK) goes back to the
 * map.
 */
public class HelpActivity extends TranslucentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_help_layout);

		TitleBarHandler handler = TitleBarHandler.createHandler(this);
		if (handler != null) {
			handler.setTitle(R.string.help);
			handler.setLeftButton(R.string.map, this);
			handler.closeHandler();
		}
		findViewById(R.id.helpTutorialButton).setOnClickListener(this);
		findViewById(R.id.helpAboutButton).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleLeftButton:
			finish();
			break;
		case R.id.helpTutorialButton:
			startActivity(new Intent(this, TutorialActivity.class));
			break;
		case R.id.helpAboutButton:
			startActivity(new Intent(this, AboutsActivity.class));
			break;
		}
	}
}
