/*
 * Shows one downloaded article. onCreate gets its document path from the id through StoreService,
 * turns the XML into an HTML string with toHtml and appendItem, and loads it into the WebView. The
 * document's folder is the base URL, so relative image paths resolve. It then collects the
 * "_thumb.png" files of the Images folder into mThumbs, in name order. That list backs both the
 * strip's adapter and onItemClick, so strip positions map directly to files. Tapping a thumbnail
 * shows its full image in mImage; tapping that image hides it again.
 */
package it.brinotor.newsstand.reader;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import it.brinotor.newsstand.lib.NDFUtils;
import it.brinotor.newsstand.store.StoreService;
import it.brinotor.resources.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a downloaded article (extra "ID", its store id; "magazine", the magazine's name shown as
 * title). Its document (toExp/document.xml) is a list of items, each with the NDFUtils font type
 * of its text:
 * <pre>
 * &lt;document title="..."&gt;
 *   &lt;item type="0"&gt;title&lt;/item&gt;  &lt;item type="1"&gt;text&lt;/item&gt;
 *   &lt;item type="2" src="Images/a.png"/&gt;  &lt;item type="5" href="http://..."&gt;link&lt;/item&gt;
 * &lt;/document&gt;
 * </pre>
 * shown as HTML; a strip below has the thumbnails of its images, and a thumbnail shows its image
 * over the text until tapped.
 */
public class NewsreaderActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = "NewsreaderActivity";
	/**
	 * A thumbnail named x_thumb.png belongs to the image x.png, so "a_thumb.png" pairs with
	 * "a.png".
	 */
	private static final String THUMB_SUFFIX = "_thumb.png";

	/**
	 * Filled once in onCreate and not changed afterwards in this activity.
	 */
	private List<File> mThumbs = new ArrayList<File>();
	private ImageView mImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsstand_reader);
		// When the extra is missing, id is -1 and is still passed to StoreService.getDocumentPath.
		int id = getIntent().getIntExtra("ID", -1);
		((TextView) findViewById(R.id.readerTitle)).setText(getIntent().getStringExtra("magazine"));
		mImage = (ImageView) findViewById(R.id.readerImage);
		mImage.setOnClickListener(this);

		File document = new File(StoreService.getDocumentPath(id));
		File base = document.getParentFile();
		WebView web = (WebView) findViewById(R.id.readerWebView);
		// The trailing slash makes a relative src such as "Images/a.png" resolve inside the
		// document's folder.
		web.loadDataWithBaseURL("file://" + base.getPath() + "/", toHtml(document), "text/html", "UTF-8", null);

		// listFiles returns null when the folder is missing or unreadable; the strip then stays
		// hidden.
		File[] images = new File(base, "Images").listFiles();
		if (images != null) {
			// Files compare by path name, so the thumbnails appear in file-name order.
			Arrays.sort(images);
			for (File f : images) {
				if (f.getName().endsWith(THUMB_SUFFIX))
					mThumbs.add(f);
			}
		}
		Gallery thumbs = (Gallery) findViewById(R.id.readerThumbs);
		thumbs.setAdapter(new NDFThumbsAdapter(this, mThumbs));
		thumbs.setOnItemClickListener(this);
		thumbs.setVisibility(mThumbs.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/** The article's HTML; an unreadable document gives a page saying so. */
	private String toHtml(File document) {
		StringBuilder html = new StringBuilder(NDFUtils.HTML_OPEN);
		try {
			// Any exception lands in the catch: a missing file, malformed XML, or a non-numeric
			// type thrown from appendItem. The error paragraph is appended after whatever was
			// already written.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(document);
			Element root = doc.getDocumentElement();
			html.append(NDFUtils.HEAD_OPEN).append(NDFUtils.TITLE_OPEN).append(escape(root.getAttribute("title")))
					.append(NDFUtils.TITLE_CLOSE).append(NDFUtils.HEAD_CLOSE).append(NDFUtils.BODY_OPEN);
			NodeList items = root.getElementsByTagName("item");
			// getElementsByTagName finds item elements at any depth, in document order.
			for (int i = 0; i < items.getLength(); i++)
				appendItem(html, (Element) items.item(i));
		} catch (Exception e) {
			Log.e(TAG, "cannot read " + document + ": " + e);
			html.append(NDFUtils.BODY_OPEN).append(NDFUtils.PAR_OPEN).append(escape(getString(R.string.newsstand_cannot_read)))
					.append(NDFUtils.PAR_CLOSE);
		}
		// The closing tags are appended on both the normal path and the error path.
		return html.append(NDFUtils.BODY_CLOSE).append(NDFUtils.HTML_CLOSE).toString();
	}

	private void appendItem(StringBuilder html, Element item) {
		// A missing type attribute gives an empty string, and parseInt then throws
		// NumberFormatException.
		int type = Integer.parseInt(item.getAttribute("type"));
		// The text is escaped before it goes into the markup; image items use only their src.
		String text = escape(item.getTextContent());
		switch (type) {
		case NDFUtils.FONT_TYPE_IMAGE:
			// The image is scaled to the page width; src is resolved against the base URL set in
			// onCreate.
			html.append(NDFUtils.PAR_OPEN).append("<img src='").append(item.getAttribute("src")).append("' width='100%'/>")
					.append(NDFUtils.PAR_CLOSE);
			break;
		case NDFUtils.FONT_TYPE_BLANK:
			html.append("<br/>");
			break;
		case NDFUtils.FONT_TYPE_TEXTU:
			html.append(NDFUtils.PAR_OPEN).append(String.format(NDFUtils.FONT_OPEN, 3)).append(NDFUtils.U_OPEN).append(text)
					.append(NDFUtils.U_CLOSE).append(NDFUtils.FONT_CLOSE).append(NDFUtils.PAR_CLOSE);
			break;
		case NDFUtils.FONT_TYPE_LINKT:
			// The "%@" placeholder of RIF_OPEN is replaced by the escaped href.
			html.append(NDFUtils.PAR_OPEN).append(NDFUtils.RIF_OPEN.replace("%@", escape(item.getAttribute("href")))).append(text)
					.append(NDFUtils.RIF_CLOSE).append(NDFUtils.PAR_CLOSE);
			break;
		default:
			// Font size 6 for titles, 4 for subtitles, and 3 for any other type that reaches the
			// default branch; a FONT_TYPE_SUBTI item therefore gets size 4.
			int size = type == NDFUtils.FONT_TYPE_TITLE ? 6 : (type == NDFUtils.FONT_TYPE_SUBTI ? 4 : 3);
			html.append(NDFUtils.PAR_OPEN).append(String.format(NDFUtils.FONT_OPEN, size)).append(text).append(NDFUtils.FONT_CLOSE)
					.append(NDFUtils.PAR_CLOSE);
		}
	}

	private static String escape(String s) {
		// The ampersand is replaced first, so the entities made by later replacements are not
		// escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b". The apostrophe is escaped
		// because this markup quotes attributes with single quotes.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File thumb = mThumbs.get(position);
		String name = thumb.getName();
		// Strips the suffix and adds ".png", turning "a_thumb.png" into "a.png" in the same
		// folder.
		File image = new File(thumb.getParentFile(), name.substring(0, name.length() - THUMB_SUFFIX.length()) + ".png");
		// decodeFile returns null for a missing image, which leaves mImage visible but empty.
		mImage.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
		mImage.setVisibility(View.VISIBLE);
	}

	public void onClick(View v) {
		// Any tap on the shown image hides it and shows the text again.
		mImage.setVisibility(View.GONE);
	}
}
