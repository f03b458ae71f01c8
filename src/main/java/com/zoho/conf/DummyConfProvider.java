package com.zoho.conf;

/**
 * Placeholder for the ConfProvider.
 * */
public class DummyConfProvider {

}
