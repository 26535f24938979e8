package it.brinotor.quickInfo.ugc;

import it.brinotor.map.ArticleInfo;

import java.util.List;

/**
 * The news-stand articles placed on the map, as the map asks for them. The article tiles are
 * downloaded and kept by UgcNetManager, which answers.
 */
public class ArticlesNetManager {

	/**
	 * The articles of the loaded tiles within minDistance metres of (x, y) (mercator metres).
	 */
	public static List<ArticleInfo> getArticlesIdNear(int x, int y, int minDistance) {
		return UgcNetManager.getArticlesIdNear(x, y, minDistance);
	}
}
