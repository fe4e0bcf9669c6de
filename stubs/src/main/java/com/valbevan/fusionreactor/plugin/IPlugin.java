/* Stand-in for the host's API: the host that loads this plug-in can't be had here. */
package com.valbevan.fusionreactor.plugin;

import java.util.List;
import java.util.Map;

public interface IPlugin {
    void init(IPluginPlatform platform);

    boolean isConfigurable();

    List getUxPluginConfigurationElements();

    List configure(Map configuredElements);
}
