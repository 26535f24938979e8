package it.brinotor.localbanner;

import org.json.JSONObject;

/**
 * Answers of the banner server, as GetBannerThread hands them over (on its own thread).
 */
public interface LocalBannerListenerInterface {

	void onNoBannerEvent();

	void onBannerEvent(JSONObject jsonBannerObject);
}
