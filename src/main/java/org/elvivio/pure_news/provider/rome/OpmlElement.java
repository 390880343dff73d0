package org.elvivio.pure_news.provider.rome;

/**
 * OpmlElement
 * One feed outline of an OPML file, with the category (enclosing outline) it stands in.
 */
public class OpmlElement {

	private String text;
	private String type;
	private String xmlUrl;
	private String category;
	private int categoryId;

	/**
	 * The fields are set only here. A top-level feed has category "" and id 0.
	 */
	public OpmlElement(String text, String type, String xmlUrl, String category, int categoryId) {
		this.text = text;
		this.type = type;
		this.xmlUrl = xmlUrl;
		this.category = category;
		this.categoryId = categoryId;
	}

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}

	public String getXmlUrl() {
		return xmlUrl;
	}

	public String getCategory() {
		return category;
	}

	public int getCategoryId() {
		return categoryId;
	}
}
