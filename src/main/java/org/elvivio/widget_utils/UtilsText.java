package org.elvivio.widget_utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Date;

public class UtilsText {
	private static final String TAG = "UtilsText";
	private static final boolean LOGD = false;


	public static final String TAB_STRING = "    ";

	/**
	 * Cut a String to nbMaxLines lines, adding ... if needed
	 * @param text text to cut
	 * @param nbMaxLines maximum number of lines
	 * @return the cut text, lines separated by \n
	 */
	public static String cutText(String text, int nbMaxLines, int textSize,	int typeface, int textViewWidth, boolean suspPoints) {
		String ret="";
		String[] tmpText;
		String textToParse;
		String remainingText = text;
		String textToInclude;
		int iLine=1;

		Paint mPaint = new Paint();
		mPaint.setSubpixelText(true);
		mPaint.setTextSize(textSize);
		mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, typeface));

		do{
			// getTextWidths fills one width per char of remainingText, so widths[i] lines up with
			// charAt(i) in the loop below.
			float[] widths = new float[remainingText.length()];
			mPaint.getTextWidths(remainingText, widths);

			int i = 0;
			float currentLineWidth = 0;
			for (float characterWidth : widths) {
				// A line stops at the first character that would reach textViewWidth, or at a
				// '\n', which is not copied into the line. With widths of 10 and a width of 35,
				// only three characters fit, because 30 + 10 is not below 35.
				if (currentLineWidth + characterWidth < textViewWidth && remainingText.charAt(i) != '\n') {
					currentLineWidth += characterWidth;
					i++;
				} else {
					break;
				}
			}

			tmpText = new String[2];
			tmpText[0] = remainingText.subSequence(0, i).toString();

			textToParse = tmpText[0];

			/* cut on a space if needed so we do not cut a word */
			if (iLine < nbMaxLines && textToParse.trim().contains(" ")) {
				// This only applies when the text was cut short and the cut does not fall on a
				// space or a newline. The loop then steps i back until the character before it is
				// a space, which the trimmed contains(" ") check above makes likely.
				if (textToParse.length() < remainingText.length() && remainingText.charAt(i) != ' ' && remainingText.charAt(i) != '\n'){
					int tmpIndex=0;
					do{
						tmpIndex = i;
						if (remainingText.charAt(tmpIndex -1) == ' '){
							break;
						}
						i=i-1;
					}while(true);
				}
			}

			tmpText[0] = remainingText.subSequence(0, i).toString();
			tmpText[1] = remainingText.subSequence(i, remainingText.length()).toString();
			textToInclude = tmpText[0];
			// Text carried over is trimmed and, when anything is left, prefixed with TAB_STRING.
			// Every continuation line is therefore indented by four spaces, and those spaces count
			// toward its width.
			remainingText = tmpText[1].trim();
			if (remainingText.length() > 0){
				remainingText = TAB_STRING + remainingText;
			}
			if(!ret.equals("")){
				ret += "\n";
			}
			ret += textToInclude;
			/** adding ... if needed **/
			if(iLine == nbMaxLines && suspPoints && (remainingText.length() > 0)){
				ret += "...";
			}
		}while (++iLine <= nbMaxLines && remainingText.length() > 0);

		return ret;
	}

	/** 
	 * Get the real height of a text.
	 * @param ctx
	 * @param fontSize
	 * @param text
	 * @param isHtmlFormated
	 * @return
	 */
	public static int getTextViewHeight(Context ctx, float fontSize,  String text, boolean isHtmlFormated){
		// A throwaway TextView is measured with UNSPECIFIED specs, so neither size is bounded by a
		// parent. The result is the height of the whole text at its natural width.
		TextView tvTester = new TextView(ctx);
		if(isHtmlFormated){
			tvTester.setText(Html.fromHtml(text));
		}else{
			tvTester.setText(text);
		}
		tvTester.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		tvTester.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.UNSPECIFIED);
		return tvTester.getMeasuredHeight();
	}


	/** 
	 * Get the real width of a text.
	 * @param ctx
	 * @param fontSize
	 * @param text
	 * @param isHtmlFormated
	 * @return
	 */
	public static int getTextViewWidth(Context ctx, float fontSize,  String text, boolean isHtmlFormated){
		// This is the same unbounded measurement as getTextViewHeight. The text is not wrapped, so
		// the width is that of the longest line.
		TextView tvTester = new TextView(ctx);
		if(isHtmlFormated){
			tvTester.setText(Html.fromHtml(text));
		}else{
			tvTester.setText(text);
		}
		tvTester.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		tvTester.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.UNSPECIFIED);
		return tvTester.getMeasuredWidth();
	}

	/**
	 * Get a CharSequence from a time 
	 * @param calendarsTimeFormat with format like HH:mm AA / hh:mm aa
	 * @param dateDay
	 * @return CharSequence for time
	 */
	public static CharSequence getTimeString(String calendarsTimeFormat, Date dateDay) {
		CharSequence timeString = DateFormat.format(calendarsTimeFormat, dateDay);

		boolean hasStr = false;
		boolean shortStr = false;
		// "aa" selects the full marker. A single "a" in either case selects the one-letter form.
		if(calendarsTimeFormat.toString().toLowerCase().contains("aa")){
			shortStr = false;
			hasStr = true;
		}else if(calendarsTimeFormat.toString().toLowerCase().contains("a")){
			shortStr = true;
			hasStr = true;
		}

		if(hasStr && shortStr){
			if(timeString.toString().contains("am")){
				timeString = timeString.toString().replace("am", "a");
			}else if(timeString.toString().contains("pm")){
				timeString = timeString.toString().replace("pm", "p");
			}else if(timeString.toString().contains("AM")){
				timeString = timeString.toString().replace("AM", "A");
			}else if(timeString.toString().contains("PM")){
				timeString = timeString.toString().replace("PM", "P");
			}

			// This check is case-sensitive, unlike the one above. A format holding only "A" keeps
			// the upper-case letter.
			if(calendarsTimeFormat.toString().contains("a")){
				timeString = timeString.toString().toLowerCase();
			}
		}

		return timeString;
	}

	/** 
	 * Get the char sequence associated with the title we have to display.
	 * @return
	 */
	public static CharSequence getDateString(String calendarsDateFormat, Date dateDay, boolean calendarsShowWeekNumberInTitleBar) {

		CharSequence widgetTitle = "";
		if (calendarsDateFormat != null){

			Time tm = new Time();
			tm.set(dateDay.getTime());

			// Time.weekDay starts at 0 for Sunday, and DateUtils expects Calendar constants that
			// start at 1, hence the +1.
			String dayOfWeekStr = upperFirstChar(DateUtils.getDayOfWeekString(tm.weekDay + 1, DateUtils.LENGTH_MEDIUM));
			String dayOfWeekFullStr = upperFirstChar(DateUtils.getDayOfWeekString(tm.weekDay + 1, DateUtils.LENGTH_LONG));

			String monthStr = upperFirstChar(DateUtils.getMonthString(tm.month, DateUtils.LENGTH_MEDIUM));		
			String monthFullStr = upperFirstChar(DateUtils.getMonthString(tm.month, DateUtils.LENGTH_LONG));
			String yearStr = Integer.toString(tm.year);

			// Time.month runs from 0 to 11, so one is added to get the month number people read.
			int monthInt = tm.month + 1;
			String twoDigitsMonthDay;
			if( tm.monthDay < 10){
				twoDigitsMonthDay = "0" + Integer.toString(tm.monthDay);
			}else{
				twoDigitsMonthDay = Integer.toString(tm.monthDay);
			}
			String twoDigitsMonth;
			if( monthInt < 10){
				twoDigitsMonth = "0" +monthInt;
			}else{
				twoDigitsMonth = "" +monthInt;
			}

			/** remove . shown after day of week */ 
			dayOfWeekStr = dayOfWeekStr.replace(".", "");

			// Replacements run in a fixed order so longer tokens are consumed before their
			// prefixes: %dd before %d, %EEEE before %EEE, %MMMM before %MMM, %mm before %m. For
			// the 5th of March, "%dd/%mm" gives "05/03" and "%d/%m" gives "5/3".
			widgetTitle = calendarsDateFormat.replace( "%%", "%").replace("%dd",twoDigitsMonthDay).replace("%d",Integer.toString(tm.monthDay)).replace("%EEEE",dayOfWeekFullStr).replace("%EEE",dayOfWeekStr).replace("%MMMM",monthFullStr).replace("%MMM",monthStr).replace("%yyyy",yearStr).replace("%mm",twoDigitsMonth).replace("%m",Integer.toString(monthInt));

			if(calendarsShowWeekNumberInTitleBar){
				widgetTitle = widgetTitle + " (" + getWeekNumberString(dateDay) + ")";
			}
		}
		return widgetTitle;
	}

	/**
	 * Get the week number of a date
	 * @param dateDay
	 * @return
	 */
	public static CharSequence getWeekNumberString(Date dateDay){
		Time tm = new Time();
		tm.set(dateDay.getTime());
		return Integer.toString(tm.getWeekNumber());	
	}

	/**
	 * Upper first char of String
	 * @param toUp
	 * @return
	 */
	public static String upperFirstChar(String toUp){
		/** is there more than one letter ?**/
		if(toUp.length() > 1){
			toUp = toUp.substring(0, 1).toUpperCase() + toUp.substring(1, toUp.length());
		}else{
			/** Only one letter **/
			toUp = toUp.toUpperCase();
		}
		return toUp;
	}

	/** 
	 * Get the height of text
	 * @param textSize
	 * @param typeface
	 * @param density
	 * @return
	 */
	public static int getTextHeigh(float textSize, int typeface, float density){

		Paint mPaint = new Paint();
		mPaint.setSubpixelText(true);

		mPaint.setTextSize(textSize);
		mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, typeface));

		Paint.FontMetrics fm = mPaint.getFontMetrics();

		// Ascent is negative, so descent - ascent is the full line height. It is scaled by density
		// and then rounded to whole pixels.
		int ret =  Math.round((fm.descent - fm.ascent) * density);
		return ret;

	}

	public static String htmlifyString(String raw) {
		Reader r = new StringReader(raw);
		StringBuilder buff = new StringBuilder(raw.length() + 512);

		try {
			// Reading from a StringReader does not raise IOException in practice, so the empty
			// catch keeps whatever was built so far.
			for (int c = 0; (c = r.read()) != -1;) {
				switch (c) {
				// Skip carriage returns:
				case 13:
					continue; // \r
				// Escape non-HTML characters:
				case 38: buff.append("&amp;"); continue; // &
				case 60: buff.append("&lt;");  continue; // <
				case 62: buff.append("&gt;");  continue; // >
				}

				// Default case: append the original character
				buff.append((char) c);
			}
		} catch (IOException e) {}

		return buff.toString()
				// remove any excessive whitespace surrounding dashe/underscore --- lines ---
				.replaceAll("\\s*([-=_]{30,}+)\\s*", "<hr />")
				// Remove single line breaks which split long text sentances
				// - Must be followed by lower case character.
				.replaceAll("(?m)^([^\r\n]{4,}[\\s\\w,:;+/])(?:\r\n|\n|\r)(?=[a-z]\\S{0,10}[\\s\\n\\r])", "$1 ")
				// Any sequence of 4 or more returns get converted to two returns
				.replaceAll("(?m)(\r\n|\n|\r){4,}", "\n\n");
	}

}
