/*
 * Loads a properties file from the conf directory under a server home, found from where this class
 * was loaded, into a static concurrent map and serves typed lookups from it. Each load merges the
 * file into that map, rebuilds the set of keys whose values are masked in logs, trims values, adds
 * app.home and app.context, lets a pluggable Processor adjust the map, then loads an optional
 * Decrypter. When production is true (the default) or enable.ce is true, a daemon WatchFile on a
 * lock file gets a Configuration instance as its listener. Its onModify reloads the file, works
 * out which keys were added or changed, and calls the listeners registered for exact keys or regex
 * patterns.
 */
package com.zoho.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Configuration implements WatchFileListener{

	private static final String PROP_FILE 					= "configuration.properties";
	private static final String LOCK_FILE_NAME 				= "configuration.lock";
	private static final String KEY_CONF_PROVIDER			= "conf.provider";
	private static final String KEY_DECRYPTER_IMPL			= "ce.decrypter";
	private static final String APP_HOME 					= "app.home";
	private static final String APP_CONTEXT					= "app.context";
	private static final String ROOT_CONTEXT_DIR			= "ROOT";
	private static final String DEFAULT_CONF_PROVIDER 		= "com.zoho.sas.container.ConfProcessor";
	/**
	 * Comma-separated substrings; any key containing one of them, such as "db.password", has its
	 * value masked in logs.
	 */
	private static final String DEFAULT_OBFUSCATE_KEYS_PATTERN = "password,passphrase,authtoken,iscticket,client.id,secret,refreshtoken,privatekey";
	private static final String KEY_OBFUSCATE_KEYS_PATTERN 	= "obfuscate.keys.pattern";
	private static final String KEY_PRODUCTION_MODE 		= "production";
	private static final String KEY_ENABLE_CE				= "enable.ce";

	private static File serverHome, confFile, lockFile;
	private static WatchFile watchFile							= null;
	/**
	 * Live merged view: file entries plus app.home, app.context and any changes made by the
	 * Processor. Keys are not dropped on reload unless onModify removes them.
	 */
	private static ConcurrentHashMap<String, String> confProps	= new ConcurrentHashMap<String, String>();
	/**
	 * Only the entries read from the file by the most recent successful load; stays null if the
	 * file never existed.
	 */
	private static ConcurrentHashMap<String, String> reloadedProps= null;
	private static Decrypter decrypter							= null;
	/**
	 * Exact key to listeners; read and written only inside methods synchronized on the class.
	 */
	private static Map<String,List<ConfigurationListener>> keyVsListeners	= new HashMap<String, List<ConfigurationListener>>();	
	/**
	 * Regex source to listeners, kept so keys that appear on later reloads can be bound to
	 * matching listeners.
	 */
	private static Map<String,List<ConfigurationListener>> keyPatternVsListeners	= new HashMap<String,List<ConfigurationListener>>();
	private static Set<String> sensitiveKeys					= new HashSet<>();
	private static Set<String> obfuscateKeysPattern = new HashSet<>();

	private static final Logger LOGGER = Logger.getLogger(Configuration.class.getName());

	static {

		try {
			serverHome = getServerHome();
			confFile = new File(serverHome, File.separator+"conf"+File.separator+PROP_FILE);
			lockFile = new File(serverHome, File.separator+"conf"+File.separator+LOCK_FILE_NAME);
		} catch (URISyntaxException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while finding out the classloader path:", e);
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while decoding the server home path:", e);
		}
		// If the file is missing, the map stays empty and every getter falls back to its default.
		loadProperties();

		// With production absent, the default "true" applies, so the watcher starts unless
		// production is set to something other than true and enable.ce is not true.
		if(getBoolean(KEY_PRODUCTION_MODE,"true") || getBoolean(KEY_ENABLE_CE, "false"))
		{
			watchFile = new WatchFile(lockFile, new Configuration());
			watchFile.setDaemon(true);
			watchFile.start();
		}

		// A lock file left over from an earlier run is deleted once the watcher has been started.
		if(lockFile.exists()) {
			lockFile.delete();
		}
	}
	
	public static String decrypt(String key) {
		// The raw stored value, or null when the key is absent, is handed to the Decrypter as is.
		String encryptedValue = confProps.get(key);
		if(decrypter == null){
			throw new RuntimeException("No suitable Decrypter implementation found.");
		}
		return decrypter.decrypt(encryptedValue);
	}

	public static String getString(String key)
	{
		return confProps.get(key);
	}

	public static String getString(String key, String defaultValue)
	{
		return confProps.getOrDefault(key, defaultValue);
	}

	public static boolean getBoolean(String key)
	{
		// A null default makes Boolean.parseBoolean return false for an absent key; only a
		// case-insensitive "true" gives true, so "yes" gives false.
		return getBoolean(key, null);
	}

	public static boolean getBoolean(String key, String defaultValue)
	{
		String value = confProps.getOrDefault(key, defaultValue);
		return Boolean.parseBoolean(value);
	}

	public static int getInteger(String key)
	{
		return getInteger(key, 0);
	}

	public static int getInteger(String key, int defaultValue)
	{
		// The default is turned into a string so one parse path covers both cases; a stored
		// non-numeric value such as "10s" throws NumberFormatException.
		String value = confProps.getOrDefault(key, defaultValue+"");
		return Integer.parseInt(value);
	}

	public static long getLong(String key)
	{
		return getLong(key, 0L);
	}

	public static long getLong(String key, long defaultValue)
	{
		String value = confProps.getOrDefault(key, defaultValue+"");
		return Long.parseLong(value);
	}

	private static void checkIfListenerIsValid(ConfigurationListener listener) 
	{
		if(!(listener instanceof ConfigurationListener)) {
			throw new IllegalArgumentException("Object :"+listener+" isn't an instance of "+ConfigurationListener.class.getName());
		}
	}

	/**
	 * There is no duplicate check, so registering one listener twice for a key makes notify call
	 * it twice.
	 */
	private static synchronized void populateListenerForKey(String key, ConfigurationListener listener)
	{
		LOGGER.info("Registering listener for key: " + key);
		List<ConfigurationListener> listeners = keyVsListeners.get(key);
		if(listeners == null || listeners.isEmpty()) 
		{
			listeners = new ArrayList<ConfigurationListener>();
			keyVsListeners.put(key, listeners);
		}
		listeners.add(listener);
	}


	private static synchronized void populateListenerForKeyPattern(String pattern, ConfigurationListener listener)
	{
		// The key enumeration is taken before the pattern is compiled; a bad regex throws
		// PatternSyntaxException after the listener has already been stored under the pattern.
		Enumeration<String> e = confProps.keys();
		List<ConfigurationListener> listeners = keyPatternVsListeners.get(pattern);
		if(listeners == null || listeners.isEmpty())
		{
			listeners = new ArrayList<ConfigurationListener>();
			keyPatternVsListeners.put(pattern, listeners);
		}
		listeners.add(listener);
		// matches() needs the whole key to fit, so "db\\..*" binds to "db.url" but not to
		// "x.db.url". Only keys present now are bound here; later keys are bound by
		// checkAndAddListeners.
		Pattern p = Pattern.compile(pattern);
		while (e.hasMoreElements()) 
		{
			String key = e.nextElement();
			if(p.matcher(key).matches())
			{		
				populateListenerForKey(key, listener);
			}
		}
	}

	public static void registerKeys(Set<String> keys, ConfigurationListener listener)
	{
		// Arguments are validated before any registration, so a bad call leaves both maps
		// unchanged.
		if(listener != null && keys != null && !keys.isEmpty())
		{
			checkIfListenerIsValid(listener); 
			for(String key : keys)
			{
				populateListenerForKey(key, listener);
			}
			return;
		}
		throw new IllegalArgumentException("Either the listener or the keys are null / empty");
	}

	public static void registerKey(String key, ConfigurationListener listener)
	{
		if(listener != null && key != null && !key.isEmpty())
		{
			checkIfListenerIsValid(listener);
			populateListenerForKey(key, listener);
			return;
		}
		throw new IllegalArgumentException("Either the listener or the key is null / empty");

	}

	public static void registerKeyPatterns(Set<String> keyPatterns, ConfigurationListener listener)
	{
		if(listener != null && keyPatterns != null && !keyPatterns.isEmpty())
		{
			checkIfListenerIsValid(listener);
			for(String keyPattern : keyPatterns)
			{
				populateListenerForKeyPattern(keyPattern, listener);
			}
			return;
		}
		throw new IllegalArgumentException("Either the listener or the key patterns are null / empty");

	}

	public static void registerKeyPattern(String keyPattern, ConfigurationListener listener)
	{
		if(listener != null && keyPattern != null && !keyPattern.isEmpty())
		{
			checkIfListenerIsValid(listener);
			populateListenerForKeyPattern(keyPattern, listener);
			return;
		}
		throw new IllegalArgumentException("Either the listener or the key patterns are null / empty");	
	}

	private static void setObfuscateKeysPattern() {
		// Read from the file entries, not the merged map; "a,,b" yields {"a","b"}, and an empty
		// setting yields an empty set, so nothing gets masked.
		obfuscateKeysPattern = new HashSet<>(Arrays.asList(reloadedProps.getOrDefault(KEY_OBFUSCATE_KEYS_PATTERN,DEFAULT_OBFUSCATE_KEYS_PATTERN).split(",")));
		obfuscateKeysPattern.removeIf(pattern -> pattern == null || pattern.isEmpty());
	}
	private static void normalizeValues(){
		// Builds one log line of all current entries, masking values of matching keys, and writes
		// trimmed values back into the live map.
		StringBuilder sb = new StringBuilder("{");
		Enumeration<String> e = confProps.keys();
		while (e.hasMoreElements()){
			String key = e.nextElement();
			String value = confProps.get(key);

			if(value != null){
				value = value.trim();
				confProps.put(key, value);
			}
			for(String pattern : obfuscateKeysPattern) {
				if(key.contains(pattern)) {
					value = "***@***";
				}
			}
			// Keys present in the map but not in the file just read are logged as removed rather
			// than listed.
			if(value != null && reloadedProps.get(key) == null){
				LOGGER.log(Level.INFO, "Property removed. Key:{0}", key);
			}else{
				sb.append(key).append("=").append(value).append(", ");
			}
		}
		LOGGER.log(Level.INFO, "Properties loaded through Configuration API: {0}",sb.append("}").toString());
	}

	private static void setSensitiveKeys(){
		// A new set replaces the old one, so onModify can keep its copy of the previous rules.
		sensitiveKeys = new HashSet<>();
		Enumeration<String> e = reloadedProps.keys();
		while(e.hasMoreElements()) {
			String key = e.nextElement();
			for(String pattern:obfuscateKeysPattern) {
				if(key.contains(pattern)) {
					sensitiveKeys.add(key);
				}
			}
		}

	}
	private static void loadProviderImplementation(){
		// Falls back to the default provider only when the key is absent; setting it to an empty
		// string turns the step off.
		String baseClass = getString(KEY_CONF_PROVIDER, DEFAULT_CONF_PROVIDER);
		if(baseClass == null || baseClass.isEmpty())
		{
			return;
		}

		try {
			Class<?> providerClass = Class.forName(baseClass);
			// newInstance needs an accessible no-argument constructor; every failure here is
			// logged at INFO level and loading goes on.
			Object instance = providerClass.newInstance();
			if(!(instance instanceof Processor))
			{
				LOGGER.log(Level.INFO, "Skipping the plug custom implementation part as class :"+baseClass+" isn't an instance of "+Processor.class.getName());
				return;
			}

			((Processor)instance).process(confProps);
		} catch (ClassNotFoundException ce) {
			LOGGER.log(Level.INFO, "Provider class {0} to plug custom implementation not found. Skipping the same ... ", baseClass);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occured while plugging custom implementation. Skipping the same ... ", e);
		}
	}

	private static void loadDecrypter()
	{
		String baseClass = getString(KEY_DECRYPTER_IMPL);

		if(baseClass == null || baseClass.isEmpty())
		{
			// When the key is absent, a Decrypter loaded earlier is kept.
			return;
		}

		try {
			Class<?> decrypterClass = Class.forName(baseClass);
			Object instance = decrypterClass.newInstance();
			if(!(instance instanceof Decrypter))
			{
				LOGGER.log(Level.INFO, "{0} isn't an instance of {1}", new Object[]{baseClass, Decrypter.class.getName()});
				return;
			}

			Configuration.decrypter = (Decrypter)instance;
			LOGGER.log(Level.INFO, "Loaded Decrypter impl successfully: {0}", baseClass);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception occured while loading Decrypter impl. Skipping the same ... ", e);
		}
	}
	private static void loadProperties() {

		if(confFile.exists()) {
			try (FileInputStream fis = new FileInputStream(confFile);) {
				Properties props = new Properties();
				// Properties.load reading an InputStream decodes it as ISO-8859-1.
				props.load(fis);	
				reloadedProps = new ConcurrentHashMap<>();
				Enumeration<?> elements = props.propertyNames();
				while (elements.hasMoreElements()){
					String key = (String) elements.nextElement();
					String val = props.getProperty(key);
					reloadedProps.put(key, val);
				}
				// putAll only adds or overwrites entries, so keys deleted from the file stay here
				// until onModify removes them.
				confProps.putAll(reloadedProps);
				// Must run before setSensitiveKeys and normalizeValues, which both read the
				// substring set.
				setObfuscateKeysPattern();
				setSensitiveKeys();
				normalizeValues();
				String contextPath = serverHome.getParent();

				// For a server home of /srv/apps/shop/home the parent is /srv/apps/shop, giving
				// "shop" and a context of "/shop" (with the platform separator); a parent named
				// ROOT gives "".
				String contextDir = contextPath.substring(contextPath.lastIndexOf(File.separator) + 1, contextPath.length());

				String context =  ROOT_CONTEXT_DIR.equals(contextDir) ? "" : File.separator + contextDir;

				String appHome = serverHome.getCanonicalPath();

				// Added after normalizeValues, so these two keys are neither trimmed nor logged
				// there and are never file entries.
				confProps.put(APP_HOME, appHome);
				LOGGER.log(Level.INFO, APP_HOME+" - {0}", appHome);

				confProps.put(APP_CONTEXT, context);
				LOGGER.log(Level.INFO, APP_CONTEXT+" - {0}", context);
				loadProviderImplementation();
				loadDecrypter();
			} catch (Exception e) {
				// Exceptions are logged and swallowed; the map may then hold a partial update.
				LOGGER.log(Level.SEVERE, "Exception while loading properties from " + PROP_FILE, e);
			}
		}
	}

	/**
	 * Derives the home from where this class was loaded. For
	 * "jar:file:/opt/my%20app/lib/conf.jar!/com/zoho/conf/Configuration.class" the raw path ends
	 * in "/lib/conf.jar!/com/zoho/conf/Configuration.class"; cutting that off gives
	 * "/opt/my%20app", which decodes to "/opt/my app"; a "+" stays a plus. If the suffix is
	 * absent, lastIndexOf returns -1 and substring throws.
	 */
	private static File getServerHome() throws URISyntaxException, UnsupportedEncodingException
	{
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// The load.resource system property can point at another resource, but its path must still
		// end in the suffix searched for below; a resource that is not found makes getResource
		// return null.
		URL ceMainClassJarURL = classLoader.getResource(System.getProperty("load.resource",
				"com/zoho/conf/Configuration.class"));
		URI ceMainClassJarURI = ceMainClassJarURL.toURI();
		// Drops the "jar:" scheme, leaving "file:/...!/...", which is parsed again as a URI so the
		// raw path can be taken from it.
		String ceMainClassFileString = ceMainClassJarURI.getRawSchemeSpecificPart();
		URI ceMainClassFileURI = URI.create(ceMainClassFileString);
		String confClassPath = ceMainClassFileURI.getRawPath();

		int libIndex = confClassPath.lastIndexOf("/lib/conf.jar!/com/zoho/conf/Configuration.class");

		String serverHome =  confClassPath.substring(0, libIndex);
		String decodedServerHome = URLDecoder.decode(serverHome.replace("+", "%2B"), "UTF-8");
		
		return new File(decodedServerHome);
	}

	private static synchronized void notify(Properties diffProps)
	{
		// Only exact-key listeners are called; onModify binds pattern listeners to new keys
		// beforehand, so they are included too.
		Enumeration e = diffProps.propertyNames();
		while(e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			String value = diffProps.getProperty(key);
			List<ConfigurationListener> listeners = keyVsListeners.get(key);
			if(listeners != null && !listeners.isEmpty())
			{
				LOGGER.info("Invoking registered listener(s) for the key: "+key);
				for(ConfigurationListener listener : listeners) {
					// A listener that throws stops the remaining notifications for this change.
					listener.valueChanged(key, value);
				}
			}
		}
	}

	private static synchronized void checkAndAddListeners(String newKey)
	{
		for(Map.Entry<String, List<ConfigurationListener>> entry : keyPatternVsListeners.entrySet()) 
		{
			// The whole key must match the pattern, just as in populateListenerForKeyPattern.
			if(Pattern.matches(entry.getKey(), newKey))
			{
				LOGGER.info("Populating registered listeners for pattern: "+entry.getKey()+" for newly added key:"+newKey);
				for(ConfigurationListener listener : entry.getValue()) {
					populateListenerForKey(newKey, listener);
				}
			}
		}
	}
	private static void printPropertyDiff(Properties diffProps) {
		StringBuilder sb = new StringBuilder("{");
		Enumeration<Object> e = diffProps.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = diffProps.getProperty(key);
			if (value == null)
				continue;
			// Uses the set from the latest load, so a key that has just become sensitive is masked
			// already.
			if (sensitiveKeys.contains(key))
				value = "***@***";
			sb.append(key).append("=").append(value).append(", ");
		}
		LOGGER.log(Level.INFO, "modified / added properties: {0}", sb.append("}").toString());
	}

	@Override
	public void onModify()
	{
		LOGGER.info(PROP_FILE +" modified");
		Properties diffProps = new Properties(); 
		// Snapshot of the values before the reload; it is edited in place into the diff of added
		// and changed keys.
		diffProps.putAll(confProps);
		// Copied before the reload replaces the set, so a removed key is masked by the rules that
		// held when it existed.
		Set<String> oldSensitiveKeys = new HashSet<>(sensitiveKeys);
		// Keeps the previous file entries, because loadProperties assigns a new map rather than
		// clearing this one.
		Map<String, String> oldFileProps = reloadedProps;
		loadProperties();
		Enumeration<String> e = confProps.keys();
		while (e.hasMoreElements()){
			String newKey = e.nextElement();
			String newValue = confProps.get(newKey);
			if(newKey == null || newValue == null) {
				continue;
			}
			String oldValue = diffProps.getProperty(newKey);
			
			if(oldValue == null) {
				// A new key stays in the diff with its value and gets any pattern listeners before
				// notify runs.
				diffProps.put(newKey, newValue);
				checkAndAddListeners(newKey);
				continue;
			} else if (oldFileProps.containsKey(newKey) && reloadedProps.get(newKey) == null) {
				// The key was in the previous file but not this one; it is removed from the live
				// map but still holds its old value, so the check below drops it from the diff and
				// listeners are not told.
				confProps.remove(newKey);
				String redactedValue =  oldSensitiveKeys.contains(newKey) ? "***@***" : oldValue;
				LOGGER.info("removed property key:"+newKey+", value:"+redactedValue);
			}

			// Example: old a=1,b=2 and new file a=1,b=3,c=4 leave the diff as {b=3,c=4}.
			if (oldValue.equals(newValue)) {
				diffProps.remove(newKey, newValue);
			} else {
				diffProps.replace(newKey, oldValue, newValue);
			}
		}
		printPropertyDiff(diffProps);
		// Listeners run only when at least one key was added or changed.
		if(!diffProps.isEmpty())
		{
			notify(diffProps);
		}
	}
}
