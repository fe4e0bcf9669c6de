/*
 * Contract for writing a configuration dictionary back to persistent storage.
 */
package com.valbevan.fusionreactor.plugin.frlr;

import java.io.IOException;
import java.util.Dictionary;

public interface IConfigurationUpdater {
    public void update(Dictionary dictionary) throws IOException;
}
