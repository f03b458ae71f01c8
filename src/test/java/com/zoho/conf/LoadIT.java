/*
 * Writes a properties file with padded, numeric, boolean and reversed values plus a decrypter and
 * a provider, then checks what Configuration returns and logs. Covers trimming, the added app.home
 * and app.context keys, typed getters with their fallbacks, decryption, masking in the log, and a
 * provider class that is not a Processor. One test loads a second, separate copy of Configuration
 * from a jar under a folder named c++. The log handler is attached in the class setup, before any
 * test reads a value.
 */
package com.zoho.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoadIT {

	private static final File HOME = new File("target/home");
	/**
	 * Looked up by Configuration's class name, so records it logs under that name reach
	 * LOG_HANDLER.
	 */
	private static final Logger CONFIGURATION_LOGGER = Logger.getLogger("com.zoho.conf.Configuration");
	private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
	/**
	 * StreamHandler buffers its output, so the log test flushes before reading LOG.
	 */
	private static final StreamHandler LOG_HANDLER = new StreamHandler(LOG, new SimpleFormatter());

	/**
	 * Named by ce.decrypter below; reversing turns the stored "terces" into "secret".
	 */
	public static class ReverseDecrypter implements Decrypter {
		public String decrypt(String value)
		{
			return new StringBuilder(value).reverse().toString();
		}
	}

	@BeforeClass
	public static void writeProperties() throws Exception
	{
		Files.createDirectories(new File(HOME, "conf").toPath());
		// "big" exceeds the int maximum of 2147483647, so it is read with getLong;
		// java.lang.String is given as a provider that does not implement Processor.
		Files.write(new File(HOME, "conf/configuration.properties").toPath(), Arrays.asList(
				"name =  first  ", "port=8080", "big=9999999999", "flag=TRUE", "db.password=terces",
				"ce.decrypter=" + ReverseDecrypter.class.getName(), "conf.provider=java.lang.String"));
		CONFIGURATION_LOGGER.addHandler(LOG_HANDLER);
	}

	@Test
	public void valuesAreTrimmedAndHomeIsAdded() throws Exception
	{
		assertEquals("first", Configuration.getString("name"));
		// app.home is not in the file; it is expected to be the canonical path of the home folder.
		assertEquals(HOME.getCanonicalPath(), Configuration.getString("app.home"));
		// For example "/target" on Unix.
		assertEquals(File.separator + "target", Configuration.getString("app.context"));
	}

	@Test
	public void homeWithAPlusSignIsFound() throws Exception
	{
		// A second home with its own lib/conf.jar and conf file; the test expects the name with
		// plus signs not to stop the conf file being found.
		File home = new File("target/c++");
		Files.createDirectories(new File(home, "lib").toPath());
		Files.createDirectories(new File(home, "conf").toPath());
		File jar = new File(home, "lib/conf.jar");
		// Needs conf.jar already built into target/home/lib.
		Files.copy(new File(HOME, "lib/conf.jar").toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.write(new File(home, "conf/configuration.properties").toPath(), Arrays.asList("name=plus", "production=false"));
		// With a null parent the loader sees only the jar and bootstrap classes, so Configuration
		// is loaded afresh with its own static state.
		ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, null);
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader);
		try {
			Class<?> configuration = Class.forName(Configuration.class.getName(), true, loader);
			assertEquals("plus", configuration.getMethod("getString", String.class).invoke(null, "name"));
		} finally {
			// Restored so later tests use the usual class loader.
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	@Test
	public void typedGettersParseOrFallBack()
	{
		assertNull(Configuration.getString("missing"));
		assertEquals("dflt", Configuration.getString("missing", "dflt"));
		assertTrue(Configuration.getBoolean("flag"));
		// A missing boolean is false; "TRUE" reads as true.
		assertFalse(Configuration.getBoolean("missing"));
		assertEquals(8080, Configuration.getInteger("port"));
		assertEquals(7, Configuration.getInteger("missing", 7));
		assertEquals(9999999999L, Configuration.getLong("big"));
		// Without a default, a missing number gives 0.
		assertEquals(0L, Configuration.getLong("missing"));
		// "first" is not a number, so the parse error is thrown instead of a fallback.
		assertThrows(NumberFormatException.class, () -> Configuration.getInteger("name"));
	}

	@Test
	public void decryptUsesTheNamedDecrypter()
	{
		assertEquals("secret", Configuration.decrypt("db.password"));
	}

	@Test
	public void logMasksSensitiveValuesAndSkipsAProviderThatIsNoProcessor()
	{
		// Makes sure the file has been loaded before the log is read.
		Configuration.getString("name");
		LOG_HANDLER.flush();
		String log = LOG.toString();
		// The password is logged masked; the raw value must not appear anywhere.
		assertTrue(log, log.contains("db.password=***@***"));
		assertFalse(log, log.contains("terces"));
		// The provider is logged as skipped rather than failing the load.
		assertTrue(log, log.contains("java.lang.String isn't an instance of " + Processor.class.getName()));
	}
}
