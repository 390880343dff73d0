package org.elvivio.pure_news.provider.rome;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Xml;

/**
 * OpmlReader
 * Reads the outlines of an OPML document. An outline holding other outlines is a category: the
 * outlines inside it get its text as category and its number (from 1, in document order) as
 * category id; top level feeds get "" and 0.
 */
public class OpmlReader {

	public ArrayList<OpmlElement> readDocument(Reader reader) throws XmlPullParserException, IOException {
		ArrayList<OpmlElement> elements = new ArrayList<OpmlElement>();
		// Parallel stacks with one entry per open outline, so each end tag pops what its start tag
		// pushed.
		ArrayList<String> categories = new ArrayList<String>();
		ArrayList<Integer> categoryIds = new ArrayList<Integer>();
		int nbCategories = 0;

		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);

		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// Tag name is matched ignoring case. Text falls back to title and may still be null.
			if (event == XmlPullParser.START_TAG && "outline".equalsIgnoreCase(parser.getName())) {
				String text = parser.getAttributeValue(null, "text");
				if (text == null) {
					text = parser.getAttributeValue(null, "title");
				}
				String type = parser.getAttributeValue(null, "type");
				String xmlUrl = parser.getAttributeValue(null, "xmlUrl");
				// An outline with neither xmlUrl nor type is a category even when empty, and it
				// still takes the next number.
				if (xmlUrl == null && type == null) {
					// A category: the outlines inside belong to it
					nbCategories++;
					categories.add(text);
					categoryIds.add(nbCategories);
				} else {
					String category = categories.isEmpty() ? "" : categories.get(categories.size() - 1);
					int categoryId = categoryIds.isEmpty() ? 0 : categoryIds.get(categoryIds.size() - 1);
					// A missing type becomes "", but xmlUrl stays null when only type is given.
					elements.add(new OpmlElement(text, (type == null) ? "" : type, xmlUrl, category, categoryId));
					// A feed pushes its own category too, which keeps the pop balanced and lets
					// outlines nested in a feed inherit it.
					categories.add(category);
					categoryIds.add(categoryId);
				}
			} else if (event == XmlPullParser.END_TAG && "outline".equalsIgnoreCase(parser.getName())) {
				categories.remove(categories.size() - 1);
				categoryIds.remove(categoryIds.size() - 1);
			}
		}
		return elements;
	}
}
