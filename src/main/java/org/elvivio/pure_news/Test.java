package org.elvivio.pure_news;

/**
 * Test
 * Debugging switches.
 * 
 */
public class Test {

	/** Enable or not feed dump to sdcard for debugging */
	public static final boolean FB_DUMP_FEED_TO_SDCARD = false;

}
