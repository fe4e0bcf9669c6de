/*
 * Stand-in for the host that loads this plug-in: it starts Apache Felix with SCR, ConfigAdmin,
 * EventAdmin and Log, registers the host's two services that the plug-in needs, loads the bundle
 * from target/ and calls the plug-in as the host would, one command a line. Run it from the
 * project's root. The archiving and transfer of files are the host's own work and are not done.
 */
package hoststandin;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.ILogRotator;
import com.valbevan.fusionreactor.plugin.cfg.BooleanConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.ConfigurationSectionHeaderElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

public class Host {
    /** The plug-in's own log in the log folder is logrotator.log, or logrotator-DATE.log. */
    public static final String PLUGIN_LOG_NAME = "logrotator";

    public final Framework framework;
    public final Bundle bundle;
    public IPluginService service;
    public IPlugin plugin;
    private final File logDir;
    private final PrintStream out;
    private String timeStamp;
    private List disposals = new ArrayList();

    private final IConfiguration configuration = new IConfiguration() {
        public String getStringValue(String key) {
            if (!"logpath".equals(key))
                return null;
            return timeStamp == null ? logDir.getPath() : new File(logDir, timeStamp).getPath();
        }

        public void setTimeStamp(String stamp) {
            timeStamp = stamp;
        }
    };

    private final IPluginPlatform platform = new IPluginPlatform() {
        public String getLogFileName() {
            return PLUGIN_LOG_NAME;
        }

        public void restartLogging() {
            out.println("logging restarted in " + configuration.getStringValue("logpath"));
        }

        public void log(Level level, String message) {
            out.println(level + ": " + message);
        }
    };

    /**
     * Starts the framework with its storage and ConfigAdmin's store under storage, and loads the
     * plug-in's bundle.
     */
    public Host(File logDir, File storage, PrintStream out) throws Exception {
        this.logDir = logDir;
        this.out = out;
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(Constants.FRAMEWORK_STORAGE, new File(storage, "framework").getPath());
        properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        properties.put("felix.cm.dir", new File(storage, "config").getAbsolutePath());
        properties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.valbevan.fusionreactor.plugin,"
                + "com.valbevan.fusionreactor.plugin.cfg,com.valbevan.fusionreactor.plugin.caps,"
                + "com.valbevan.fusionreactor.capi.log,com.valbevan.fusionreactor.osgi.pluginservice,"
                + "com.valbevan.fusionreactor.config.osgi");
        framework = new FrameworkFactory().newFramework(properties);
        framework.start();

        BundleContext context = framework.getBundleContext();
        List<Bundle> services = new ArrayList<Bundle>();
        for (File jar : new File("stubs/target/bundles").listFiles())
            services.add(context.installBundle(jar.toURI().toString()));
        for (Bundle service : services)
            service.start();
        context.registerService(IConfiguration.class.getName(), configuration, null);
        context.registerService(IFusionLoggerService.class.getName(), new IFusionLoggerService() {
        }, null);

        bundle = context.installBundle(new File("target/frlr.jar").toURI().toString());
        bundle.start();
        takePlugin();
    }

    /** Takes the plug-in from the service that the component publishes, and inits it. */
    private void takePlugin() throws Exception {
        ServiceTracker tracker = new ServiceTracker(framework.getBundleContext(), IPluginService.class.getName(), null);
        tracker.open();
        service = (IPluginService) tracker.waitForService(10000);
        tracker.close();
        if (service == null) {
            String failures = componentFailures();
            framework.stop();
            throw new IllegalStateException("the plug-in was not published" + failures);
        }
        plugin = service.getPlugin();
        plugin.init(platform);
    }

    /** The failures that SCR records for the plug-in's component, read by reflection as its types live in the framework. */
    private String componentFailures() throws Exception {
        BundleContext context = framework.getBundleContext();
        Object runtime = context.getService(context.getServiceReference("org.osgi.service.component.runtime.ServiceComponentRuntime"));
        String failures = "";
        for (Method method : runtime.getClass().getMethods())
            if (method.getName().equals("getComponentConfigurationDTOs"))
                for (Object description : (Collection) runtime.getClass().getMethod("getComponentDescriptionDTOs", Bundle[].class).invoke(runtime, (Object) new Bundle[] { bundle }))
                    for (Object configuration : (Collection) method.invoke(runtime, description))
                        failures += ": " + configuration.getClass().getField("failure").get(configuration);
        return failures;
    }

    /** Runs one command line; answers false on quit. */
    public boolean command(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (line.trim().equals("ui")) {
            out.println("configurable: " + plugin.isConfigurable());
            for (Object element : plugin.getUxPluginConfigurationElements()) {
                if (element instanceof ConfigurationSectionHeaderElement) {
                    ConfigurationSectionHeaderElement header = (ConfigurationSectionHeaderElement) element;
                    out.println(header.getTitle() + ": " + header.getDescription());
                } else {
                    BooleanConfigurationElement option = (BooleanConfigurationElement) element;
                    out.println(option.getName() + " " + option.getKey() + "=" + option.getValue()
                            + " (" + option.getTrueLabel() + " / " + option.getFalseLabel() + ")");
                }
            }
        } else if (words[0].equals("configure")) {
            Map<String, String> values = new HashMap<String, String>();
            for (int i = 1; i < words.length; i++) {
                String[] pair = words[i].split("=", 2);
                values.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            plugin.configure(values);
            out.println("configured " + values);
        } else if (words[0].equals("rotate") && words.length <= 2) {
            ILogRotator rotator = (ILogRotator) plugin;
            disposals = words.length == 1 ? rotator.rotate() : rotator.rotate(new File(words[1]));
            if (words.length == 1)
                out.println("logpath " + configuration.getStringValue("logpath"));
            // The disposals are the plug-in's own class, so they are read the way the host reads them.
            for (Object disposal : disposals)
                out.println("disposal " + disposal.getClass().getMethod("getCode").invoke(disposal) + " "
                        + disposal.getClass().getMethod("getFile").invoke(disposal));
        } else if (line.trim().equals("complete") || line.trim().equals("complete false")) {
            ((ILogRotator) plugin).rotationComplete(disposals, words.length == 1);
            out.println("rotation complete");
        } else if (line.trim().equals("restart")) {
            bundle.stop();
            bundle.start();
            takePlugin();
            out.println("restarted");
        } else if (line.trim().equals("quit")) {
            return false;
        } else {
            out.println("usage: ui | configure KEY=VALUE ... | rotate [DIR] | complete [false] | restart | quit");
        }
        return true;
    }

    public void stop() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar stubs/target/host-stubs.jar LOGDIR");
            System.exit(2);
        }
        Host host = new Host(new File(args[0]), new File("host-data"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && host.command(line))
            ;
        host.stop();
    }
}
