/* Stand-in for the host's API: the host that loads this plug-in can't be had here. */
package com.valbevan.fusionreactor.plugin.cfg;

public interface UxPluginConfigurationElement {
}
