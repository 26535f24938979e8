package it.brinotor.common;

import it.brinotor.map.ArticleInfo;
import it.brinotor.resources.R;

/**
 * A news-stand article placed on the map, as a row of the quick info list: named after the
 * article, at its position. getArticleId is the article's store id (StoreService, the store
 * screens). Not stored (dbId -1).
 */
public class ArticleItem extends GeoItems {

	private final int mArticleId;

	public ArticleItem(ArticleInfo info) {
		super(info.x, info.y, -1);
		mArticleId = info.id;
		setName(info.name);
	}

	public int getArticleId() {
		return mArticleId;
	}

	@Override
	public int getIconId() {
		return R.drawable.quickinfo_article;
	}
}
