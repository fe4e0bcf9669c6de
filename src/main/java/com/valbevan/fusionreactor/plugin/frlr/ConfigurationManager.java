package com.valbevan.fusionreactor.plugin.frlr;

import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.PluginException;
import com.valbevan.fusionreactor.plugin.cfg.BooleanConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.ConfigurationSectionHeaderElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ConfigurationManager {

	private IPluginPlatform pluginPlatform;
	private IConfigurationUpdater configUpdater;
	@SuppressWarnings("rawtypes")
	private Dictionary pluginConfiguration;
	
	public ConfigurationManager(IConfigurationUpdater updater) throws PluginException {
		configUpdater = updater;
		loadLogDescriptors();
	}

	/**
	 * Set the plugin platform, used to look up the plugin's own log file name.
	 * 
	 * @param platform the plugin platform
	 */
	public void setPluginPlatform(IPluginPlatform platform) {
		pluginPlatform = platform;

	}

	/**
	 * Get the list of configuration elements to be displayed in the UX.
	 * 
	 * @return List of configuration elements. By default:
	 * <ul>
	 * <li>header for log file archive and FusionAnalytics section</li>
	 * <li>list of objects describing available FusionReactor log files</li>
	 * <li>boolean control for catchall</li>
	 * </ul>
	 * 
	 */
	public List getUxPluginConfigurationElements() {
		return doGetUxPluginConfigurationElements();
	}

	/**
	 * Set the current plugin configuration.
	 * 
	 * @param configurationElements
	 *            the plugin configurationElements
	 */
	@SuppressWarnings("rawtypes")
	public void setPluginConfiguration(Dictionary configurationElements) {
		pluginConfiguration = configurationElements;
		// Missing per-log keys are filled with "true" and the configuration is persisted straight
		// away, so the dictionary must be set before isTransmit or the UI list is used.
		checkStoredConfiguration();
	}

	/**
	 * Apply incoming UI values to the stored configuration and persist it.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List configure(final Map incomingValues) {
		Iterator entries = incomingValues.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();

			// UI fields carry LABEL_PREFIX and are stored under the disposal prefix. Keys other
			// than these and the catch-all rule are ignored.
			if (key.startsWith(LABEL_PREFIX)) {
				String log = key.substring(LABEL_PREFIX.length());
				pluginConfiguration.put(CFG_DISPOSAL_PREFIX + log, value);
			} else if (key.equals(CFG_CATCHALL_RULE)) {
				pluginConfiguration.put(CFG_CATCHALL_RULE, value);
			}
		}
		updateConfiguration();
		
		return null;
	}

	/**
	 * Determine whether a file should be transmitted to FusionAnalytics.
	 * @param filename the file to consider
	 * @return Whether the file should be transmitted
	 */
	public boolean isTransmit(String filename) {
		// fr-2012-08-01.log
		// FusionReactor-2012-08-01.log
		// FusionDebug.log
		// jrun.log
		if (filename.endsWith(".log")) {
			// Everything from the first ".log" onward is cut, so "a.log.log" becomes "a".
			filename = filename.substring(0, filename.indexOf(".log"));
		}

		// strip the trailing "-<digits>" groups, such as a "-2012-08-01" date
		for (int i = filename.length() - 1; i >= 0; i--) {
			char currentChar = filename.charAt(i);
			if (currentChar == '-') {
				filename = filename.substring(0, i);
				continue;
			}
			if (!Character.isDigit(currentChar)) {
				break;
			}
		}

		// The plugin's own log is keyed as "plugin" rather than by its file name, so
		// setPluginPlatform must be called before the first call here.
		if (pluginPlatform.getLogFileName().equals(filename))
			filename = "plugin";

		String configuredValue = (String) pluginConfiguration
				.get(CFG_DISPOSAL_PREFIX + filename);
		if (configuredValue == null) {
			// check for wildcard
			String[] allKeys = getKeys(pluginConfiguration);
			// The catch-all rule is the fallback. Each key containing '*' is tested, as a regular
			// expression through String.matches, until one matches. Dictionary key order decides
			// which one wins when several match.
			configuredValue = getCatchAllTransmitRule();

			for (int j = 0; j < allKeys.length; j++) {
				if(allKeys[j].startsWith(CFG_DISPOSAL_PREFIX)){
					String key = allKeys[j].substring(CFG_DISPOSAL_PREFIX.length());
					if(key.indexOf('*') > -1){
						if (filename.matches(key)) {
							configuredValue = (String) pluginConfiguration.get(CFG_DISPOSAL_PREFIX + key);
							break;
						}
					}
				}
			}
		}
		// Any value other than "true", in any letter case, means archive only.
		return configuredValue.equalsIgnoreCase("true");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String[] getKeys(Dictionary dict) {
		Vector v = new Vector();
		Enumeration e = dict.keys();
		while(e.hasMoreElements()){
			// Every key must be a String, or the cast throws.
			v.add((String) e.nextElement());
		}

		return (String[]) v.toArray(new String[v.size()]);
	}

	
	
	private String UX_ARCHIVER_HEADER = "Log Archiver and FusionAnalytics Options";
	private String UX_ARCHIVER_DESC = "This section controls whether FusionReactor logs will be archived and transferred to FusionAnalytics, or whether they will only be archived."
			+ "<p/>Changes here take effect during the next rotation cycle.";

	
	/**
	 * The prefix of config key-value pairs which determine log disposal rules.
	 */
	
	private static final String CFG_DISPOSAL_PREFIX = "file.disposal.";
	
	/**
	 * A list of available log files.
	 */
	private static LogDescriptor[] logDescriptors;

	/**
	 * Prefix for indexing log descriptions in UI
	 */
	private static final String LABEL_PREFIX = "LOG__";
	
	/**
	 * Key which controls the transmit rule which applies to files not explicitly configured
	 */
	private static final String CFG_CATCHALL_RULE = "default.disposal";
	
	/** Display name in UI for CFG_CATCHALL_RULE */
	private static final String UX_DEFAULT_NAME = "Default";
	/** Description in UI for CFG_CATCHALL_RULE */
	private static final String UX_DEFAULT_DESC = "This rule controls the disposal of files not matched by a rule above.";

	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void loadLogDescriptors() throws PluginException{
		Vector descriptors = new Vector();
		try(InputStream is = this.getClass().getResourceAsStream("/logs.properties")){
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			
			String line = null;
			while((line = br.readLine()) != null){
				// Each line must hold at least three '|'-separated fields, or the index error is
				// rethrown as PluginException. A missing resource fails the same way.
				String[] splits = line.split("\\|");
				descriptors.add(new LogDescriptor(splits[0], splits[1], splits[2]));
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new PluginException(e);
		}
		
		if(descriptors.size() == 0){
			logDescriptors = new LogDescriptor[0];
		}else{
			// The descriptor array is static, so every new manager replaces the list seen by all
			// instances.
			logDescriptors = (LogDescriptor[]) descriptors.toArray(new LogDescriptor[descriptors.size()]);
		}
	}

	/**
	 * Check stored configuration items; add "true" for configuration keys which
	 * are not present.
	 */
	@SuppressWarnings("unchecked")
	public void checkStoredConfiguration() {
		for (int i = 0; i < logDescriptors.length; i++) {
			String configKey = CFG_DISPOSAL_PREFIX + logDescriptors[i].getLogfile();
			if (pluginConfiguration.get(configKey) == null) {
				pluginConfiguration.put(configKey, "true");
			}
		}
		updateConfiguration();
	}

	private void updateConfiguration(){
		try {
			configUpdater.update(pluginConfiguration);
		} catch (IOException e) {
			// A failed save is only printed, so the in-memory configuration and the persisted one
			// can differ.
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private List doGetUxPluginConfigurationElements() {
		List configElements = new ArrayList();
		configElements.add(new ConfigurationSectionHeaderElement(UX_ARCHIVER_HEADER, UX_ARCHIVER_DESC));
		for (int i = 0; i < logDescriptors.length; i++) {
			String configuredValue = (String) pluginConfiguration.get(CFG_DISPOSAL_PREFIX + logDescriptors[i].getLogfile());
			boolean transmit = configuredValue == null ? true
					: Boolean.valueOf(configuredValue).booleanValue();
			UxPluginConfigurationElement element = createLogConfigElement(logDescriptors[i], transmit);
			configElements.add(element);
		}
		configElements.add(new BooleanConfigurationElement(UX_DEFAULT_NAME, CFG_CATCHALL_RULE, UX_DEFAULT_DESC, getCatchAllTransmitRule().equals("true"),"Transfer and Archive","Archive Only"));

		return configElements;
	}

	private static UxPluginConfigurationElement createLogConfigElement(
			LogDescriptor descriptor, boolean transmit) {
		return new BooleanConfigurationElement(descriptor.getName(),
				LABEL_PREFIX + descriptor.getLogfile(),
				descriptor.getDescription(), transmit, "Transfer and Archive", "Archive Only");
	}

	/**
	 * Get the "catchall" transmission rule for those files not covered by other rules.
	 * @return the configured rule, "true" if none is set
	 */
	private String getCatchAllTransmitRule() {
		String val = (String) pluginConfiguration.get(CFG_CATCHALL_RULE);
		return val != null ? val : "true";
	}
}
