/* Stand-in for the host's API: the host that loads this plug-in can't be had here. */
package com.valbevan.fusionreactor.plugin;

public class PluginException extends Exception {
    public PluginException(Throwable cause) {
        super(cause);
    }
}
