package com.zoho.conf;

/**
 * Told by a {@link WatchFile} when the file it watches is created or modified.
 */
public interface WatchFileListener {

	void onModify();
}
