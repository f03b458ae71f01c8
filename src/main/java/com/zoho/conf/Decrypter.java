package com.zoho.conf;

/**
 * Named by the "ce.decrypter" key; Configuration.decrypt hands it the stored value.
 */
public interface Decrypter {

	String decrypt(String value);
}
