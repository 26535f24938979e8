package it.brinotor.map;

/**
 * NMainView's hooks for the chart selector: a requested area has no map, the purchase invitation
 * is due, or a map animation has ended.
 */
public interface OnSonarChartsTilesAndRegionsHandling {

	void handleNoMapAvailable();

	void showPurchaseInvitationDialog();

	void onEndAnimation();
}
