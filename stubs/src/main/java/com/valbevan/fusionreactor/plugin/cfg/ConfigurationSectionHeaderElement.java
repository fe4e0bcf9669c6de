/* Stand-in for the host's API: the host that loads this plug-in can't be had here. */
package com.valbevan.fusionreactor.plugin.cfg;

public class ConfigurationSectionHeaderElement implements UxPluginConfigurationElement {
    private final String title;
    private final String description;

    public ConfigurationSectionHeaderElement(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
