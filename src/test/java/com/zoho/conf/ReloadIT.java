/*
 * Tests reloading: each round rewrites the properties file with a round marker and a provider,
 * touches configuration.lock, and waits until the watcher thread has applied it.
 * UpperCaseProcessor upper-cases name and adds "provided", showing the provider runs on each load.
 * Listeners registered by key and by pattern are expected to hear only of values that changed or
 * appeared.
 */
package com.zoho.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReloadIT {

	private static final File HOME = new File("target/home");
	private static final File LOCK = new File(HOME, "conf/configuration.lock");
	/**
	 * Synchronized because the listener adds from the watcher thread while the test thread copies
	 * it.
	 */
	private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

	public static class UpperCaseProcessor implements Processor {
		public void process(Map<String, String> properties)
		{
			// Needs a name key; every file written here has one.
			properties.put("name", properties.get("name").toUpperCase());
			properties.put("provided", "yes");
		}
	}

	private static void writeProperties(String round, String... lines) throws Exception
	{
		List<String> all = new ArrayList<String>(Arrays.asList(lines));
		// Lets reload tell when the new file's values are visible.
		all.add("round=" + round);
		// Written each round so the provider applies on every load.
		all.add("conf.provider=" + UpperCaseProcessor.class.getName());
		Files.write(new File(HOME, "conf/configuration.properties").toPath(), all);
	}

	/** Rewrites the file, touches the lock, and waits until the watcher is done with the reload. */
	private static void reload(String round, String... lines) throws Exception
	{
		writeProperties(round, lines);
		LOCK.createNewFile();
		// Sets a new time even if the file already exists, so the once-a-second WatchFile check
		// sees a change.
		LOCK.setLastModified(System.currentTimeMillis());
		Thread watcher = null;
		// Takes the last WatchFile found among live threads.
		for(Thread thread : Thread.getAllStackTraces().keySet()) {
			if(thread instanceof WatchFile) {
				watcher = thread;
			}
		}
		long deadline = System.currentTimeMillis() + 10000;
		// Waits until round matches and the watcher is back sleeping, so all listener calls for
		// this reload are done.
		while(!round.equals(Configuration.getString("round")) || watcher.getState() != Thread.State.TIMED_WAITING) {
			// Polls every 50 ms for up to 10000 ms.
			assertTrue("no reload within 10 seconds", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	@BeforeClass
	public static void writeProperties() throws Exception
	{
		Files.createDirectories(new File(HOME, "conf").toPath());
		// "gone" appears only in this first round, to check that removed keys vanish.
		writeProperties("0", "name=first", "keep=same", "gone=x");
	}

	@Test
	public void providerChangesValuesBeforeTheyAreRead()
	{
		// The file says "first"; the provider upper-cases it.
		assertEquals("FIRST", Configuration.getString("name"));
		assertEquals("yes", Configuration.getString("provided"));
	}

	@Test
	public void touchingTheLockReloadsAndTellsListenersOfChanges() throws Exception
	{
		ConfigurationListener listener = (key, value) -> EVENTS.add(key + "=" + value);
		// keep, app.home and provided are registered but stay the same, so they should raise no
		// events.
		Configuration.registerKeys(new HashSet<String>(Arrays.asList("name", "keep", "app.home", "provided")), listener);
		// Matches new.key, which first appears in round 1.
		Configuration.registerKeyPattern("new\\..*", listener);
		String home = HOME.getCanonicalPath();
		Set<String> changes = new HashSet<String>(Arrays.asList("name=SECOND", "new.key=added"));

		// Expected: name goes FIRST to SECOND, new.key is added; keep is unchanged.
		reload("1", "name=second", "keep=same", "new.key=added");
		assertEquals(changes, new HashSet<String>(EVENTS));
		assertNull(Configuration.getString("gone"));
		assertEquals(home, Configuration.getString("app.home"));
		assertEquals("yes", Configuration.getString("provided"));

		// Only the unregistered round key changes, so EVENTS must stay as it was.
		reload("2", "name=second", "keep=same", "new.key=added");
		assertEquals(changes, new HashSet<String>(EVENTS));
		assertEquals(home, Configuration.getString("app.home"));
		assertEquals(File.separator + "target", Configuration.getString("app.context"));
		assertEquals("yes", Configuration.getString("provided"));
	}
}
