/*
 * Rotates logs: rotate() starts a new folder named after the current second under the log root,
 * sets that timestamp, restarts logging through the platform and returns a LogDisposal for each
 * file of the folder being left. rotationComplete later deletes those files and, unless it is the
 * root, their folder. ConfigurationManager decides which files get the transmit code.
 * setConfigurationUpdater has to run before init, setPluginConfiguration, configure and rotate,
 * because it creates configurationManager; init has to run before rotate, because it sets
 * platform.
 */
package com.valbevan.fusionreactor.plugin.frlr;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.PluginException;
import com.valbevan.fusionreactor.plugin.caps.ILogRotator;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * A log rotator plug-in that switches logging to a new timestamped
 * folder and hands the logs of the previous folder over for disposal.
 */
public class LogRotatorPlugin implements IPlugin, ILogRotator, EventHandler {
	private String symbolicName;
    private IConfiguration configuration;

    /**
     * Creates the log rotator and links it to the configuration service.
     * @param context bundle context used to look up the configuration
     */
    public LogRotatorPlugin(BundleContext context) {
        // The configuration service is looked up once here and is not re-resolved later.
        ServiceReference sRef = context.getServiceReference(IConfiguration.class.getName());
        configuration = (IConfiguration) context.getService(sRef);
    }

	public void init(IPluginPlatform platform) {
		this.platform = platform;

        // This fails if setConfigurationUpdater has not created configurationManager yet.
        configurationManager.setPluginPlatform(platform);

	}

	public void setSymbolicName(String symbolicName) {
		this.symbolicName = symbolicName;
	}

	/**
	 * Starts a new timestamped log folder and returns disposals for the
	 * logs of the current one.
	 */
	public List rotate() {
		List disposals = new ArrayList();

        // The name is 14 digits, so two rotations within the same second would yield the same
        // name; the check below prevents that.
        String dateTime = sdf.format(new Date());
		File logRoot = new File(configuration.getStringValue("logpath"));

        // the new folder name must differ from the current one, so wait past the second
        if (logRoot.getName().equals(dateTime)) {
            try {
                Thread.sleep(1001);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            dateTime = sdf.format(new Date());
        }

        // If the current logpath ends in an all-digit folder, such as an earlier timestamp folder,
        // the new folder is created beside it under its parent rather than inside it.
        if (logRoot.getName().matches("[0-9]*")) {
            logRoot =  logRoot.getParentFile();
        }

        File newFolder = new File(logRoot, dateTime);
		if (!newFolder.exists()) {
            boolean success = newFolder.mkdir();
            // A failed mkdir is only reported on stderr, and the rotation continues.
            if (!success)
                System.err.println("********** COULD NOT CREATE " + newFolder);
		}

		// This is read again before setTimeStamp, so it still names the folder whose files are
		// handed off.
		File currentLogDirectory = new File(configuration.getStringValue("logpath"));
        configuration.setTimeStamp(dateTime);
        // Have log service restart logging.
        platform.restartLogging();
			// Lock files and subdirectories are excluded, so only regular non-.lck files become
			// disposals.
			File[] files = currentLogDirectory.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return !pathname.getName().endsWith(".lck") && pathname.isFile();
				}
			});

			// listFiles returns null for a missing or unreadable folder, which yields an empty
			// list.
			if (files != null) {
				for (int i =  0; i < files.length; i++) {
					// Files that configurationManager marks for transmission get code 4; all
					// others get code 2.
					if (configurationManager.isTransmit(files[i].getName())) {
						disposals.add(new LogDisposal((short) 4, files[i], symbolicName));
					} else {
						disposals.add(new LogDisposal((short) 2, files[i], symbolicName));
					}
				}
			}
		
		return disposals;
	}

    /**
	 * Returns disposals for the logs in the given folder.
	 */
     public List rotate(File folderToRotate) {
		// Gives the same per-file classification as rotate() for any folder, without creating a
		// folder or restarting logging.
		List disposals = new ArrayList();


		File[] files = folderToRotate.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return !pathname.getName().endsWith(".lck") && pathname.isFile();
				}
			});

			if (files != null) {
				for (int i =  0; i < files.length; i++) {
					if (configurationManager.isTransmit(files[i].getName())) {
						disposals.add(new LogDisposal((short) 4, files[i], symbolicName));
					} else {
						disposals.add(new LogDisposal((short) 2, files[i], symbolicName));
					}
				}
			}
		
		return disposals;
	}

	/**
	 * Synchronized, so concurrent completions delete one at a time.
	 */
	public synchronized void rotationComplete(List disposals, boolean canDelete) {
		if (!canDelete)
			return;

		// The log root is derived the same way as in rotate(), so it can be compared with the
		// rotated folder below.
		File logRoot = new File(configuration.getStringValue("logpath"));
        if (logRoot.getName().matches("[0-9]*")) {
            logRoot =  logRoot.getParentFile();
        }

		if (disposals.size()==0)
			return;
		
		for (int i =  0; i < disposals.size(); i++) {
			LogDisposal disposal = (LogDisposal) disposals.get(i);
			platform.log(Level.FINEST, "Deleting " + disposal.getFile().getName());
			disposal.getFile().delete();
		}
		
		// The parent of the first disposal's file is taken as the rotated folder.
		File logParent = ((LogDisposal) disposals.get(0)).getFile().getParentFile();
		
		// Keeps the log root itself from being deleted, for example when the files were directly
		// inside it.
		if (!logParent.equals(logRoot)) {
			// Delete the rotated folder unless it is the log root.
			deleteContents(logParent);
			boolean success = logParent.delete();
			if (!success) {
				platform.log(Level.WARNING, "Could not delete log folder " + logParent );
			}

		}
	}

    public List configure(Map configuredElements) {
        return configurationManager.configure(configuredElements);
    }

    public List getUxPluginConfigurationElements() {
        return configurationManager.getUxPluginConfigurationElements();
    }

    public boolean isConfigurable() {
        return true;
    }


	/**
	 * Second resolution, giving a 14-digit folder name.
	 */
	private static DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    private IPluginPlatform platform;
    private ConfigurationManager configurationManager;
    private IConfigurationUpdater updater;

    /**
	 * Deletes all .log and .lck files in the given folder.
	 * @param folder folder to clean
	 */
	private void deleteContents(File folder) {
		// Only names ending in .log or .lck are removed; any other entries stay, and the folder
		// delete after this call fails if any remain.
		File[] files = folder.listFiles( new FileFilter() {

            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".log") || pathname.getName().endsWith(".lck");
            }
        });

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
	}


	public void handleEvent(Event event) {
	}

    /**
     * An empty dictionary, which the component persists on the first run.
     */
    public Dictionary getDefaultPluginConfiguration() {
        return new Hashtable();
    }

    public void setPluginConfiguration(Dictionary configuration) {
        configurationManager.setPluginConfiguration(configuration);
    }

    public void setConfigurationUpdater(IConfigurationUpdater updater) {
        this.updater = updater;

        try {
            // If this throws, the exception is printed and configurationManager keeps its previous
            // value.
            this.configurationManager = new ConfigurationManager(updater);
        } catch (PluginException e) {
            e.printStackTrace();
        }
    }
}
