/*
 * Unit tests of ConfigurationManager on a plain Hashtable of settings, with a saver callback that
 * records each dictionary it is handed and a platform that names the plug-in's own log
 * "logrotator". They check that missing per-log keys are filled with "true" and saved, how a log
 * file name is mapped to transmit or archive only, and which keys configure stores.
 */
package com.valbevan.fusionreactor.plugin.frlr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.IPluginPlatform;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.junit.Before;
import org.junit.Test;

/** The rules that rotate and the settings rest on. */
public class ConfigurationManagerTest {
    /**
     * Each save the manager asks for lands here in order, so tests count its size to know how many
     * saves happened.
     */
    private final List<Dictionary> saved = new ArrayList<Dictionary>();
    private final Hashtable<String, String> settings = new Hashtable<String, String>();
    private ConfigurationManager manager;

    @Before
    public void setUp() throws Exception {
        manager = new ConfigurationManager(dictionary -> saved.add(dictionary));
        // Only getLogFileName matters here: "logrotator" makes logrotator-DATE.log count as the
        // "plugin" log in isTransmitRules.
        manager.setPluginPlatform(new IPluginPlatform() {
            public String getLogFileName() {
                return "logrotator";
            }

            public void restartLogging() {
            }

            public void log(Level level, String message) {
            }
        });
    }

    @Test
    public void missingPerLogKeysAreFilledWithTrueAndSaved() {
        settings.put("file.disposal.jrun", "false");
        manager.setPluginConfiguration(settings);

        assertEquals("false", settings.get("file.disposal.jrun"));
        assertEquals("true", settings.get("file.disposal.fr"));
        assertEquals("true", settings.get("file.disposal.plugin"));
        assertEquals(1, saved.size());
        // Identity, not equality: the manager fills and saves the very table it was given.
        assertTrue(saved.get(0) == settings);
    }

    @Test
    public void isTransmitRules() {
        settings.put("file.disposal.jrun", "false");
        settings.put("file.disposal.fr", "false");
        settings.put("file.disposal.plugin", "False");
        settings.put("file.disposal.FusionDebug", "TRUE");
        manager.setPluginConfiguration(settings);

        assertFalse("explicit per-log key", manager.isTransmit("jrun.log"));
        // Traced: "fr-2012-08-01.log" loses "-2012-08-01" and ".log", leaving "fr", whose key is
        // "false".
        assertFalse("-date and .log stripped", manager.isTransmit("fr-2012-08-01.log"));
        assertFalse("the plug-in's own log", manager.isTransmit("logrotator-2012-08-01.log"));
        assertTrue("any case of true", manager.isTransmit("FusionDebug.log"));
        assertTrue("no rule: catch-all defaults to true", manager.isTransmit("other.log"));

        // No new setPluginConfiguration call is made, so these puts only take effect because the
        // manager reads the same table it was given.
        settings.put("default.disposal", "false");
        assertFalse("catch-all", manager.isTransmit("other.log"));
        settings.put("default.disposal", "yes");
        assertFalse("anything but true archives only", manager.isTransmit("other.log"));

        // The key's tail "acc.*" is used as a pattern, so it matches "access" but not "other".
        settings.put("file.disposal.acc.*", "true");
        assertTrue("wildcard key as a regular expression", manager.isTransmit("access.log"));
        assertFalse("wildcard not matched: catch-all", manager.isTransmit("other.log"));
    }

    @Test
    public void configureStoresLogKeysAndTheCatchAllOnlyAndSaves() {
        manager.setPluginConfiguration(settings);
        Map<String, String> values = new HashMap<String, String>();
        values.put("LOG__jrun", "false");
        values.put("default.disposal", "false");
        values.put("unknown", "x");

        assertNull(manager.configure(values));

        assertEquals("false", settings.get("file.disposal.jrun"));
        assertEquals("false", settings.get("default.disposal"));
        assertNull(settings.get("unknown"));
        assertNull(settings.get("LOG__jrun"));
        // One save comes from setPluginConfiguration and one from configure.
        assertEquals(2, saved.size());
    }
}
