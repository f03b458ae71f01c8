package com.zoho.conf;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks the file about once a second and calls the listener each time the file is created or
 * its last-modified time changes. A missing file, or folder, is only waited for.
 */
public class WatchFile extends Thread {

	private static final long CHECK_INTERVAL_MILLIS = 1000L;

	private final File file;
	private final WatchFileListener listener;

	private static final Logger LOGGER = Logger.getLogger(WatchFile.class.getName());

	public WatchFile(File file, WatchFileListener listener)
	{
		super("WatchFile-" + file.getName());
		this.file = file;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		// lastModified() is 0 while the file does not exist.
		long lastModified = file.lastModified();
		while(true)
		{
			try {
				Thread.sleep(CHECK_INTERVAL_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
			long modified = file.lastModified();
			if(modified != 0L && modified != lastModified)
			{
				try {
					listener.onModify();
				} catch (RuntimeException e) {
					LOGGER.log(Level.SEVERE, "Exception while handling the modification of " + file, e);
				}
			}
			lastModified = modified;
		}
	}
}
