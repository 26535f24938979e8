/*
 * Parses the article XML of a news-stand tile into ArticleInfo objects. parse creates a handler
 * and feeds the stream to a SAX parser, which calls startElement once for each element. Each
 * article element becomes an ArticleInfo: its degrees are converted to mercator metres through
 * NavManager, and it is queued in document order.
 */
package it.brinotor.map;

import it.brinotor.nativelib.NavManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the article list of a news-stand tile:
 * <pre>
 * &lt;articles&gt;
 *   &lt;article id="12" name="Porto Venere" lat="44.05" lng="9.83"/&gt;
 * &lt;/articles&gt;
 * </pre>
 */
public class ArticlesInfoXmlHandler extends DefaultHandler {

	private Queue<ArticleInfo> mArticles = new LinkedList<ArticleInfo>();

	public static Queue<ArticleInfo> parse(InputStream in) throws IOException, SAXException {
		ArticlesInfoXmlHandler handler = new ArticlesInfoXmlHandler();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		} catch (ParserConfigurationException e) {
			// The configuration error is wrapped so that callers only deal with IOException and
			// SAXException.
			throw new SAXException(e);
		}
		return handler.mArticles;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// The root element and any other elements are skipped.
		if (!"article".equals(qName))
			return;
		ArticleInfo a = new ArticleInfo();
		// A missing id throws NumberFormatException, and a missing lat or lng throws
		// NullPointerException, which aborts the whole parse.
		a.id = Integer.parseInt(attributes.getValue("id"));
		a.name = attributes.getValue("name");
		a.lat = Double.parseDouble(attributes.getValue("lat"));
		a.lng = Double.parseDouble(attributes.getValue("lng"));
		int[] mm = NavManager.syncLatLongToMm(a.lat, a.lng);
		a.x = mm[0];
		a.y = mm[1];
		mArticles.add(a);
	}
}
