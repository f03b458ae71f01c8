/*
 * Integration tests that write a one-line properties file under target/home/conf and expect
 * Configuration to throw on misuse: decrypting with no decrypter named, and registering with an
 * empty key, a null listener, an empty key set or a null pattern.
 */
package com.zoho.conf;

import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class ErrorsIT {

	@BeforeClass
	public static void writeProperties() throws Exception
	{
		Files.createDirectories(new File("target/home/conf").toPath());
		// The file names no "ce.decrypter", which the decrypt test relies on.
		Files.write(new File("target/home/conf/configuration.properties").toPath(), Collections.singletonList("name=value"));
	}

	@Test
	public void decryptWithoutDecrypterFails()
	{
		// The key exists, so the expected failure comes from having no decrypter named.
		assertThrows(RuntimeException.class, () -> Configuration.decrypt("name"));
	}

	@Test
	public void registerRejectsMissingKeysPatternsAndListeners()
	{
		// Does nothing; only the argument checks are tested.
		ConfigurationListener listener = (key, value) -> { };
		assertThrows(IllegalArgumentException.class, () -> Configuration.registerKey("", listener));
		assertThrows(IllegalArgumentException.class, () -> Configuration.registerKey("name", null));
		assertThrows(IllegalArgumentException.class, () -> Configuration.registerKeys(Collections.emptySet(), listener));
		assertThrows(IllegalArgumentException.class, () -> Configuration.registerKeyPattern(null, listener));
		assertThrows(IllegalArgumentException.class, () -> Configuration.registerKeyPatterns(Collections.singleton(".*"), null));
	}
}
