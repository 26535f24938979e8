/*
 * Shows a non-focusable popup with a radio group for picking a map type, and announces each new
 * pick through a local broadcast. The constructor inflates the layout, applies an optional first
 * selection, then hides the gov and sonar buttons that the flags rule out. Selection changes go
 * from the radio group's listener to the arrow image and, for a checked button, to a broadcast
 * sent through the activity, which is held weakly. Dismissing the popup turns the arrow off.
 */
package it.brinotor.widgets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import it.brinotor.map.MapType;
import it.brinotor.resources.R;

import java.lang.ref.WeakReference;

public class ChartSelectorPopup extends PopupWindow
{
	private static final String		TAG					= "ChartSelectorPopup";
	/**
	 * Extra key under which the broadcast carries the checked radio button's view ID.
	 */
	public static final String		CHARTSELECTOR_MODE_KEY = "chartSelectorModeKey";

	private RadioGroup  			group;
	private ImageView			    arrowImageView		= null;
	/**
	 * Held weakly, so the popup does not keep the activity alive; inflation and broadcasting both
	 * read it through get().
	 */
	private WeakReference<Activity>	mainActivity		= null;
	private boolean isGovVisible;
	private boolean isSonarVisible;
	    
	public ChartSelectorPopup(Activity main, MapType selectedMap, boolean isGovVisible)
	{
		// Keeps the sonar button hidden.
		this(main, selectedMap, isGovVisible, false);
	}

	public ChartSelectorPopup(Activity main, MapType selectedMap, boolean isGovVisible, boolean isSonarVisible)
	{
		super(main);
		this.isGovVisible = isGovVisible;
		// The flags must be stored before setUpViews, which reads them to decide which buttons to
		// hide.
		this.isSonarVisible = isSonarVisible;
		mainActivity = new WeakReference<Activity>(main);
		setUpViews(selectedMap);
	}

    public void setSelected(MapType selected)
    {
        // The map type's resource ID must be one of the group's radio button IDs. The listener is
        // already attached by now, so a change made here also updates the arrow and sends a
        // broadcast.
        group.check(selected.getResourceId());
    }
    
    public void clearSelection()
    {
        // The listener then receives -1, which turns the arrow off and sends no broadcast.
        group.clearCheck();
    }

	private void setUpViews(MapType selectedMap)
	{
		LayoutInflater inflater = LayoutInflater.from(mainActivity.get());
		final View popupView = inflater.inflate(R.layout.popup_chartselector_layout, null, false);
		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background lets PopupWindow react to touches outside it and to back presses.
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(false);

		// Below API level 12 the popup's size is set explicitly from an unconstrained measure of
		// its content.
		if (Build.VERSION.SDK_INT < 12)
		{
			ViewGroup.LayoutParams lpf = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popupView.setLayoutParams(lpf);
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			popupView.measure(widthMeasureSpec, heightMeasureSpec);

			setWidth(popupView.getMeasuredWidth());
			setHeight(popupView.getMeasuredHeight());
		}

		setContentView(popupView);

		RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				Log.i(TAG, "checkedChanged : " + checkedId);
				updateArrowImage(checkedId);
				// Only a real selection is broadcast. A -1 (nothing checked, as after clearCheck)
				// sends nothing, and so does a reported button that is not checked.
				if (checkedId != -1)
				{
					RadioButton checked = (RadioButton) popupView.findViewById(checkedId);
					if (checked.isChecked())
					{
						Log.i(TAG, "broadcasting : " + checkedId);
						Intent intent = new Intent("handle_chartselector");
						intent.putExtra(CHARTSELECTOR_MODE_KEY, checkedId);
						broadcastResult(intent);
					}
				}
			}
		};

		arrowImageView = (ImageView) popupView.findViewById(R.id.arrow_down);
		group = (RadioGroup) popupView.findViewById(R.id.chart_selector_group);
		// The first selection is applied before the listener is attached, so it sets the arrow
		// directly and sends no broadcast.
		if (selectedMap != null)
		{
			group.check(selectedMap.getResourceId());
			updateArrowImage(selectedMap.getResourceId());
		}
		group.setOnCheckedChangeListener(listener);
		
		View viewGov = popupView.findViewById(R.id.radio_gov);
		View viewNav = popupView.findViewById(R.id.radio_nautical);
		View viewSon = popupView.findViewById(R.id.radio_sonar);
		
		// Nautical always stays visible. With neither extra shown it uses the single-button
		// background; with only gov hidden it uses the left-end background; with only sonar hidden
		// it uses the right-end background. With both shown it keeps the layout's background.
		if(!isGovVisible && !isSonarVisible){
			viewGov.setVisibility(View.GONE);
			viewSon.setVisibility(View.GONE);
			viewNav.setBackgroundResource(R.drawable.chartselector_single_button);
		}else{
			if(isGovVisible == false){
				viewGov.setVisibility(View.GONE);
				viewNav.setBackgroundResource(R.drawable.chartselector_left_button);
			}else if(isSonarVisible == false){
				viewSon.setVisibility(View.GONE);
				viewNav.setBackgroundResource(R.drawable.chartselector_right_button);
			}
		}
	}

	private void updateArrowImage(int checkedId)
	{
		// With gov visible, the arrow is lit only for the gov button; otherwise it is lit only for
		// nautical. For example, with gov hidden and nautical checked, the arrow is lit.
		arrowImageView.setSelected(isGovVisible ? checkedId == R.id.radio_gov : checkedId == R.id.radio_nautical);

	}

	private void broadcastResult(Intent result)
	{
		// Only receivers registered with this process-local manager for the intent's action get
		// the result.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mainActivity.get());
		if (null != broadcastManager)
			broadcastManager.sendBroadcast(result);
	}

	private void cleanUp()
	{
		arrowImageView.setSelected(false);
	}

	@Override
	public void dismiss()
	{
		// Turns the arrow off on every dismissal, even if a button stays checked.
		cleanUp();
		super.dismiss();
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y)
	{
		super.showAtLocation(parent, gravity, x, y);
	}
}
