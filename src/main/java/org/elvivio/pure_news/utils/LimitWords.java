package org.elvivio.pure_news.utils;

public class LimitWords
{
	public String cut(String content, int nbWords)
	{
		int iWords = 0;

		for (int i=0; i<content.length(); i++)
		{
			if (content.charAt(i) == ' ') iWords++;

			// Stops at the nbWords-th space, so the result keeps nbWords words; with nbWords 0 the
			// loop never matches and the text is returned whole.
			if (iWords == nbWords)
			{
				if (i > 0 && (content.charAt(i-1) == ',' || content.charAt(i-1) == '.' || content.charAt(i-1) == ';'))
				{
					// The last kept word ends with punctuation: it is cut before the dots.
					i--;
				}

				content = content.substring(0, i);
				content += "...";
				break;
			}
		}

		return content;
	}
}
