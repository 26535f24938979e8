package it.brinotor.media;

/**
 * A product video: shown in a VideoEnabledWebView as an embedded player page.
 */
public class Video extends MediaItem {

	public Video(String url) {
		super(url);
	}
}
