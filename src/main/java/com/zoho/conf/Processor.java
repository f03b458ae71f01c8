package com.zoho.conf;

import java.util.Map;

/**
 * Named by the "conf.provider" key; works on the loaded values in place, before callers read them.
 */
public interface Processor {

	void process(Map<String, String> properties);
}
