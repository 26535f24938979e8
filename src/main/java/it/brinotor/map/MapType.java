package it.brinotor.map;

import it.brinotor.resources.R;

/**
 * The chart types of the chart selector: nautical charts, sonar charts and government (S-57)
 * charts. Each has the look of the selector button and the id of its radio button in the
 * selector popup.
 */
public enum MapType {

	NAV(R.drawable.chart_selector_nautical, R.id.radio_nautical),
	SONAR(R.drawable.chart_selector_sonar, R.id.radio_sonar),
	GOV(R.drawable.chart_selector_gov, R.id.radio_gov);

	private final int selectorBgId;
	private final int resourceId;

	private MapType(int selectorBgId, int resourceId) {
		this.selectorBgId = selectorBgId;
		this.resourceId = resourceId;
	}

	/**
	 * Government charts are drawn by the engine in S-57 mode.
	 */
	public boolean isS57Mode() {
		return this == GOV;
	}

	public int getSelectorBgId() {
		return selectorBgId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
