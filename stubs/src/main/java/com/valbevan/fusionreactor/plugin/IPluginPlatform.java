/* Stand-in for the host's API: the host that loads this plug-in can't be had here. */
package com.valbevan.fusionreactor.plugin;

import java.util.logging.Level;

public interface IPluginPlatform {
    String getLogFileName();

    void restartLogging();

    void log(Level level, String message);
}
