package it.brinotor.media;

/**
 * One page of a product's media pager (ProductDetailsActivity / MediaAdapter): a video or a
 * screenshot, known by its URL.
 */
public abstract class MediaItem {

	private final String mURL;

	protected MediaItem(String url) {
		mURL = url;
	}

	/**
	 * The URL the item is shown from (the video page, or the screenshot's download URL).
	 */
	public String showURL() {
		return mURL;
	}
}
