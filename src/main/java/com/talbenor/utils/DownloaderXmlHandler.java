/*
 * Parses the configuration with a SAX parser into one Config. The config element gives the
 * version, and the file element gives the url, size and hash. A later file element overwrites an
 * earlier one.
 */
package com.talbenor.utils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the downloader's configuration:
 * <pre>
 * &lt;config version="1.0"&gt;
 *   &lt;file url="http://..." size="1234" hash="md5 in hex"/&gt;
 * &lt;/config&gt;
 * </pre>
 */
class DownloaderXmlHandler extends DefaultHandler {

	private final Config mConfig = new Config();

	/** The configuration, or null when it names no version. */
	static Config parse(InputStream is) throws IOException, SAXException {
		DownloaderXmlHandler handler = new DownloaderXmlHandler();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(is, handler);
		} catch (ParserConfigurationException e) {
			// Wrapped so that callers only handle IOException and SAXException.
			throw new SAXException(e);
		}
		if (handler.mConfig.version == null)
			return null;
		// The static version is set only when the document names one.
		Config.fileVersion = handler.mConfig.version;
		return handler.mConfig;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals("config")) {
			mConfig.version = attributes.getValue("version");
		} else if (qName.equals("file")) {
			mConfig.url = attributes.getValue("url");
			// A missing or non-numeric size throws NumberFormatException out of parse.
			mConfig.size = Long.parseLong(attributes.getValue("size"));
			mConfig.hash = attributes.getValue("hash");
		}
	}
}
