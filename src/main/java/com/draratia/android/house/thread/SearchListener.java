package com.draratia.android.house.thread;

/**
 * SearchListener provide a method which is called after searching is finished.
 *
 */
public interface SearchListener {

	/**
	 * handler is null when the fetch failed or returned no content; otherwise it holds the parsed
	 * lists.
	 */
	public void postSearch(boolean success, SearchHandler handler);
}
