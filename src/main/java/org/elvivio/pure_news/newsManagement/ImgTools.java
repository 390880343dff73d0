package org.elvivio.pure_news.newsManagement;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Helpers to pick article image urls out of HTML bodies.
 */
public class ImgTools
		{
	// - List of custom ignored part of image URL
	public static String[] IGNORED_IMAGE_URL_PART =
		{
			"feeds.feedburner.com",
			"rss.feedsportal.com",
			"da.feedsportal.com",
			"feedsportal.com/social"
		};

	/**
	 * Extract the png, jpg and gif urls of any <img src="">, except the ignored ones.
	 * 
	 * @param body
	 *            - The body in which to search.
	 * @return
	 */
	public static ArrayList<String> extractImageUrl(String body)
	{
		ArrayList<String> imgList = new ArrayList<String>();

		if (body != null)
		{
			Document htmlTree = Jsoup.parse(body);
			Elements entries = htmlTree.select("img");
			for (Element e : entries)
			{
				String imgUrl = e.attr("src");
				boolean ignored = false;

				// A url is dropped if it contains any of the listed parts anywhere, not only in
				// its host.
				for (String obsoleteUrlSubstring : IGNORED_IMAGE_URL_PART)
					if (imgUrl.contains(obsoleteUrlSubstring)) ignored = true;

				// The extension is tested with contains, so ".jpg" in a query string also passes;
				// a missing src gives "" and is dropped.
				if (!ignored && (imgUrl.contains(".png") || imgUrl.contains(".jpg") || imgUrl.contains(".gif")))
				{
					imgList.add(imgUrl);
				}
			}
		}

		return imgList;

	}

		}
