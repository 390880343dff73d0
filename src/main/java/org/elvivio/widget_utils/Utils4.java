package org.elvivio.widget_utils;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class Utils4
{
	private static final boolean LOGD = false;
	private static final String TAG = "Utils4";
	
	/**
	 * return the text cut for a TextView of textViewWidth size
	 */
	public static String cutText(String text, int nbMaxLines, int textSize, int typeface, int textViewWidth, boolean suspPoints)
	{
		int iLine = 1;

		String remainingText = text;
		String allText = "";
		Paint mPaint = new Paint();
		mPaint.setSubpixelText(true);
		mPaint.setTextSize(textSize);
		mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, typeface));
		float textViewLastLineWidth = textViewWidth;
		// The last line keeps room for the trailing dots, so appending them does not overflow the
		// view width.
		if (suspPoints == true) textViewLastLineWidth = (textViewWidth-mPaint.measureText("... "));

		do
		{
			float[] widths = new float[remainingText.length()];
			mPaint.getTextWidths(remainingText, widths);
			float widthCurrentLine = 0.0f;
			int iCharacters = 0;
			int endOfLine = 0;
			float textWidthForLine = 0;
			
			// Is there an "\n" in the string
			int userBreakText = remainingText.indexOf("\n");
			
			
			// For the current line font size we check how many characters we can insert
			if (iLine == nbMaxLines)
				textWidthForLine = textViewLastLineWidth;
			else
				textWidthForLine = textViewWidth;
			
			for (float charWidth : widths)
			{
				// Strict comparison: a character that would exactly fill the width is pushed to
				// the next line.
				if ((widthCurrentLine + charWidth) < textWidthForLine)
				{
					widthCurrentLine += charWidth;
					iCharacters++;
				}
				else
				{
					break;
				}
			}
			
			// if "\n" then the text is cut on the "\n" ...
			if (userBreakText > 0 && userBreakText < iCharacters) iCharacters = userBreakText;
			
			// Now the original text is cut at what the textView can received
			String textUsedInTheTextView = remainingText.subSequence(0, iCharacters).toString();
			
			
			// We search for a blank... only if it's not the last line...
			// and if the string keep on after the number of characters we have
			// and if the blank is not the last character of the text
			if (iLine < nbMaxLines &&
				textUsedInTheTextView.contains(" ") &&
				textUsedInTheTextView.length() < remainingText.length() &&
				remainingText.charAt(iCharacters) != ' ' &&
				remainingText.charAt(iCharacters) != '\n' )
			{
				// Walks back to just after the previous blank so the line ends on a whole word;
				// the contains check above guarantees a blank is found.
				while (remainingText.charAt(iCharacters-1) != ' ')
					iCharacters--;
			}
			
			
			// to get back to the regular processing
			textUsedInTheTextView = remainingText.subSequence(endOfLine, iCharacters).toString().trim();
			// Trimming drops the blank or newline at the cut, so the next line does not start with
			// it.
			remainingText = remainingText.subSequence(iCharacters, remainingText.length()).toString().trim();
			
			
			// Lines after the first are indented by three spaces.
			if (iLine > 1)
				textUsedInTheTextView = "   "+textUsedInTheTextView;

			if (allText.equals("") == false)
				allText += "\n";


			// Dots are added only when text was actually left out.
			if (iLine == nbMaxLines && suspPoints == true && remainingText.length() > 0)
				allText += textUsedInTheTextView+"...";
			else
				allText += textUsedInTheTextView;
			
			iLine++;
		}
		while (iLine <= nbMaxLines && remainingText.length() > 0);
		
		Rect bounds = new Rect();
		mPaint.getTextBounds(allText, 0, allText.length(), bounds);
	
		return allText;
	}
}
