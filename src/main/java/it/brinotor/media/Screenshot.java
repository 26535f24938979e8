package it.brinotor.media;

/**
 * A product screenshot: downloaded through InAppProductsManager.GetProductResource and shown in a
 * ZoomableImageView.
 */
public class Screenshot extends MediaItem {

	public Screenshot(String url) {
		super(url);
	}
}
