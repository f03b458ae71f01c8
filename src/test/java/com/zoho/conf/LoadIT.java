package com.zoho.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoadIT {

	private static final File HOME = new File("target/home");
	private static final Logger CONFIGURATION_LOGGER = Logger.getLogger("com.zoho.conf.Configuration");
	private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
	private static final StreamHandler LOG_HANDLER = new StreamHandler(LOG, new SimpleFormatter());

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
		Files.write(new File(HOME, "conf/configuration.properties").toPath(), Arrays.asList(
				"name =  first  ", "port=8080", "big=9999999999", "flag=TRUE", "db.password=terces",
				"ce.decrypter=" + ReverseDecrypter.class.getName(), "conf.provider=java.lang.String"));
		CONFIGURATION_LOGGER.addHandler(LOG_HANDLER);
	}

	@Test
	public void valuesAreTrimmedAndHomeIsAdded() throws Exception
	{
		assertEquals("first", Configuration.getString("name"));
		assertEquals(HOME.getCanonicalPath(), Configuration.getString("app.home"));
		assertEquals(File.separator + "target", Configuration.getString("app.context"));
	}

	@Test
	public void typedGettersParseOrFallBack()
	{
		assertNull(Configuration.getString("missing"));
		assertEquals("dflt", Configuration.getString("missing", "dflt"));
		assertTrue(Configuration.getBoolean("flag"));
		assertFalse(Configuration.getBoolean("missing"));
		assertEquals(8080, Configuration.getInteger("port"));
		assertEquals(7, Configuration.getInteger("missing", 7));
		assertEquals(9999999999L, Configuration.getLong("big"));
		assertEquals(0L, Configuration.getLong("missing"));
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
		Configuration.getString("name");
		LOG_HANDLER.flush();
		String log = LOG.toString();
		assertTrue(log, log.contains("db.password=***@***"));
		assertFalse(log, log.contains("terces"));
		assertTrue(log, log.contains("java.lang.String isn't an instance of " + Processor.class.getName()));
	}
}
