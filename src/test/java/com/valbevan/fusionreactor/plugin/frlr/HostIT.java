package com.valbevan.fusionreactor.plugin.frlr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;

import hoststandin.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.ServiceReference;

/** The plug-in used as the host uses it, through the host stand-in and a real OSGi framework. */
public class HostIT {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private File logs;
    private File storage;
    private Host host;

    @Before
    public void setUp() throws Exception {
        logs = temp.newFolder("logs");
        storage = temp.newFolder("host-data");
        // Of these, only the three .log files are ever handed over; x.lck and the subfolder never
        // show up as disposals, which the counts of three below rely on.
        for (String name : new String[] { "jrun.log", "logrotator-2026-12-01.log", "other.log", "x.lck" })
            new File(logs, name).createNewFile();
        new File(logs, "sub").mkdir();
        host = new Host(logs, storage, new PrintStream(output, true));
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private String run(String command) throws Exception {
        output.reset();
        host.command(command);
        return output.toString();
    }

    @Test
    public void startPublishesThePluginAndSavesDefaultSettings() throws Exception {
        assertEquals("com.valbevan.fusionreactor.plugin.frlr.LogRotatorPlugin", host.plugin.getClass().getName());
        boolean handler = false;
        // Looks for a service registered by the plug-in's bundle as an EventHandler whose
        // event.topics property is "logChangeEvent".
        for (ServiceReference ref : host.bundle.getRegisteredServices())
            handler |= Arrays.asList((String[]) ref.getProperty("objectClass")).contains("org.osgi.service.event.EventHandler")
                    && "logChangeEvent".equals(ref.getProperty("event.topics"));
        assertTrue(handler);
        // ConfigAdmin keeps its store under storage/config, so the default settings saved at start
        // can be read back from this file.
        String stored = new String(Files.readAllBytes(new File(storage,
                "config/com/valbevan/fusionreactor/plugin/frlr/LogRotatorComponent.config").toPath()));
        for (String log : new String[] { "plugin", "fr", "FusionReactor", "FusionDebug", "jrun" })
            assertTrue(stored, stored.contains("file.disposal." + log + "=\"true\""));
        // after init the plug-in's own log counts as "plugin"
        run("configure LOG__plugin=false");
        // Code 2 is archive only: after LOG__plugin=false, the plug-in's own dated log is handed
        // over for archiving alone.
        assertTrue(run("rotate " + logs).contains("disposal 2 " + new File(logs, "logrotator-2026-12-01.log")));

        // a settings store that cannot be written fails the start with its error
        File broken = temp.newFolder("broken");
        new File(broken, "config").mkdir();
        // A plain file named "com" stands where a folder is needed, so ConfigAdmin cannot write
        // there. The component then fails and is never published, and Host throws
        // IllegalStateException with SCR's recorded failures appended to the message.
        new File(broken, "config/com").createNewFile();
        try {
            new Host(logs, broken, new PrintStream(output, true));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("java.io.IOException"));
        }
    }

    @Test
    public void uiShowsHeaderOneBooleanALogAndTheDefault() throws Exception {
        String ui = run("ui");
        assertTrue(ui, ui.startsWith("configurable: true\nLog Archiver and FusionAnalytics Options: "));
        assertTrue(ui, ui.contains("Plug-in log LOG__plugin=true (Transfer and Archive / Archive Only)"));
        assertTrue(ui, ui.contains("jrun LOG__jrun=true"));
        assertTrue(ui, ui.endsWith("Default default.disposal=true (Transfer and Archive / Archive Only)\n"));
        // Eight lines: the configurable line, one header, one line for each of the five logs
        // stored at start, and the default.
        assertEquals(8, ui.split("\n").length);
    }

    @Test
    public void configuredSettingsAreSavedAndLoadedOnTheNextStart() throws Exception {
        // "other=1" is neither a LOG__ key nor default.disposal, so it is dropped. The restart
        // below reuses the same storage, so only saved settings can show up.
        run("configure LOG__jrun=false default.disposal=false other=1");
        host.stop();
        host = new Host(logs, storage, new PrintStream(output, true));
        String ui = run("ui");
        assertTrue(ui, ui.contains("LOG__jrun=false"));
        assertTrue(ui, ui.contains("LOG__fr=true"));
        assertTrue(ui, ui.contains("default.disposal=false"));
    }

    @Test
    public void rotateSwitchesToANewFolderAndHandsOverTheOldLogs() throws Exception {
        run("configure LOG__jrun=false");
        // With no folder given, the plug-in switches logging to a new 14-digit folder under logs
        // and hands over the old logs. jrun is 2 because it was configured false, other.log is 4
        // by default, and the plug-in's own log is the third disposal.
        String rotated = run("rotate");
        String[] folders = logs.list((dir, name) -> name.matches("[0-9]{14}"));
        assertEquals(1, folders.length);
        File current = new File(logs, folders[0]);
        assertTrue(rotated, rotated.startsWith("logging restarted in " + current + "\nlogpath " + current + "\n"));
        assertTrue(rotated, rotated.contains("disposal 2 " + new File(logs, "jrun.log")));
        assertTrue(rotated, rotated.contains("disposal 4 " + new File(logs, "other.log")));
        assertEquals(rotated, 3, rotated.split("disposal ").length - 1);

        // a logpath that already is a timestamp folder is rotated beside it
        new File(current, "new.log").createNewFile();
        // The logpath is now the timestamp folder, yet the second folder is made beside it under
        // logs, not inside it.
        rotated = run("rotate");
        assertEquals(2, logs.list((dir, name) -> name.matches("[0-9]{14}")).length);
        assertEquals(rotated, 1, rotated.split("disposal 4 " + new File(current, "new.log")).length - 1);
    }

    @Test
    public void rotateOfAGivenFolderListsItsDisposals() throws Exception {
        // With a folder given, nothing is switched: no timestamp folder appears and no logpath
        // line is printed. jrun.log is 4 because every key still holds its default "true".
        String rotated = run("rotate " + logs);
        assertTrue(rotated, rotated.contains("disposal 4 " + new File(logs, "jrun.log")));
        assertEquals(rotated, 3, rotated.split("disposal ").length - 1);
        assertEquals(0, logs.list((dir, name) -> name.matches("[0-9]{14}")).length);
    }

    @Test
    public void completeDeletesTheFilesAndFolderButNeverTheRoot() throws Exception {
        run("rotate");
        // canDelete is false here, so every handed-over file stays.
        run("complete false");
        assertTrue(new File(logs, "jrun.log").exists());
        run("complete");
        assertFalse(new File(logs, "jrun.log").exists());
        // x.lck was never a disposal, so completing leaves it.
        assertTrue(new File(logs, "x.lck").exists());

        File current = logs.listFiles((dir, name) -> name.matches("[0-9]{14}"))[0];
        new File(current, "a.log").createNewFile();
        run("rotate");
        new File(current, "late.log").createNewFile();
        // late.log appeared after the rotation and was not handed over. Even so, completing must
        // print nothing besides FINEST lines and "rotation complete", and the folder must be gone.
        assertEquals("", run("complete").replaceAll("FINEST: .*\n|rotation complete\n", ""));
        assertFalse(current.exists());

        current = logs.listFiles((dir, name) -> name.matches("[0-9]{14}"))[0];
        new File(current, "b.log").createNewFile();
        new File(current, "keep").mkdir();
        run("rotate");
        // The non-empty subfolder "keep" stops the folder from being deleted and a warning is
        // logged, but the handed-over b.log is still deleted.
        assertTrue(run("complete").contains("WARNING: Could not delete log folder " + current));
        assertFalse(new File(current, "b.log").exists());
    }

    @Test
    public void stopUnpublishesAndRestartPublishesAgain() throws Exception {
        run("configure LOG__fr=false");
        IPluginService old = host.service;
        // restart stops and starts the bundle and takes the newly published plug-in. The old
        // service then gives null, while the saved settings carry over.
        assertEquals("restarted\n", run("restart"));
        assertNull(old.getPlugin());
        assertNotNull(host.service.getPlugin());
        assertTrue(run("ui").contains("LOG__fr=false"));

        host.stop();
        // Once stopped, the framework no longer has the ACTIVE bit in its state, and the last
        // service gives no plug-in.
        assertEquals(0, host.framework.getState() & org.osgi.framework.Bundle.ACTIVE);
        assertNull(host.service.getPlugin());
    }
}
