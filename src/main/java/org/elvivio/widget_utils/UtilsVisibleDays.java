package org.elvivio.widget_utils;

/**
 * A selection is a bit mask of calendar days, with bit n standing for day n (0 to 6). Only the low
 * seven bits are read here.
 */
public class UtilsVisibleDays {
	/** Return the number of visible days */
	public static int getNbVisibleDays(int selection){
		int nbVisibleDaysInWeek = 0;
		for (int iCalendarDay = 0; iCalendarDay < 7; iCalendarDay++) {
			if ((selection >> iCalendarDay & 1) == 1) {
				nbVisibleDaysInWeek++;
			}
		}
		return nbVisibleDaysInWeek;
	}	
	
	/** decode the visibleDaysSelection in a array of boolean */
	public static boolean[] getVisibleDays(int selection){
		final boolean[] visibleDays = new boolean[7];
		for (int iCalendarDay = 0; iCalendarDay < 7; iCalendarDay++) {
			visibleDays[iCalendarDay] = ((selection >> iCalendarDay & 1) == 1);
		}
		return visibleDays;
	}

	/**
	 * Get the index of a given day in the row of the month
	 * @param col the day we want to find
	 * @return index of the day 
	 */
	public static int getIndexOfDayWeek(int selection, int weekStart, int col) {
		int iDayInWeek =0;

		// Starting at weekStart + 7 keeps iCalendarDay % 7 non-negative. It counts the visible
		// days among the col columns that begin at weekStart.
		for (int iCalendarDay = weekStart + 7; iCalendarDay < (weekStart + col + 7) ; iCalendarDay++) {
			if ((selection >> iCalendarDay%7 & 1) == 1) {
				iDayInWeek++;
			}
		}

		int ret = iDayInWeek%7;
		return ret;
	}

	public static boolean isDayOfWeekVisible(int selection, int calendarDay) {
		return (selection >> calendarDay & 1) == 1;
	}

	public static int getLastIndexOfWeek(int selection, int weekStart, int nbMaxDays) {
		int iCalendarDay;
		int ret;
		int nbDays = 0;
		
		/** find the index where nbMaxDays visible days are reached **/
		for (iCalendarDay = 0; iCalendarDay < 7; iCalendarDay++) {
			// This walks the week from weekStart + 1 and returns the offset at which the
			// nbMaxDays-th visible day is reached. If that count is never reached, it returns 6.
			int calendarDay = (iCalendarDay + weekStart + 1 + 7) % 7;

			if ((selection >> calendarDay & 1) == 1) {
				nbDays++;
			}
			if(nbDays == nbMaxDays){
				ret =  iCalendarDay % 7;
				return ret;
			}
		}
		
		ret =  6;
		return ret;
	}

	public static int getFirstIndexOfWeek(int selection, int weekStart) {
		int iCalendarDay;
		int ret;

		/** get first visible day **/
		for (iCalendarDay = 0; iCalendarDay < 7; iCalendarDay++) {
			// This uses the same walk as getLastIndexOfWeek, and returns 0 when no day is visible.
			int calendarDay = (iCalendarDay + weekStart + 1 + 7) % 7;

			if ((selection >> calendarDay & 1) == 1) {
				ret =  iCalendarDay % 7;
				return ret;
			}
		}
		
		ret =  0;
		return ret;
	}
	
	public static int encodeSelection(boolean[] isVisibleList, boolean zeroForceAll){	
		int visibleDaysSelection = 0;
		for(int iCalendarDay = 0 ; iCalendarDay < 7 ; iCalendarDay++){
			int add = 0;
			// isVisibleList must hold at least seven entries.
			if(isVisibleList[iCalendarDay]){
				add = 1;
			}
			visibleDaysSelection |= add << iCalendarDay;
		}
		/** no day selected means all days **/
		if(zeroForceAll){
			if(visibleDaysSelection == 0){
				// 255 sets eight bits, one more than the seven days that are read. Every day then
				// reads as visible.
				visibleDaysSelection = 255;
			}
		}
		
		return visibleDaysSelection;
	}

}
