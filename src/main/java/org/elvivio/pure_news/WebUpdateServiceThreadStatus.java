package org.elvivio.pure_news;

/**
 * WebUpdateServiceThreadStatus
 * Used to share info on whether or not the UpdateService is running.
 * If isRunning is true -> the UpdateService is running
 * else -> the UpdateService is not running
 * 
 */
public class WebUpdateServiceThreadStatus {

	/** Set to true when the UpdateService is running, else false */
	public boolean isRunning = false;

}
