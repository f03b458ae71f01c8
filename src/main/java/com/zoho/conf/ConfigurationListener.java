package com.zoho.conf;

/**
 * Registered through Configuration.registerKey(s) or registerKeyPattern(s); told of a key's new
 * value after the properties file is read again.
 */
public interface ConfigurationListener {

	void valueChanged(String key, String value);
}
