/*
 * Declarative-services component that builds the LogRotatorPlugin when activated, registers it as
 * an event handler for the "logChangeEvent" topic, loads or seeds its persisted settings through
 * ConfigurationAdmin, and then publishes it through an IPluginService. The three mandatory
 * references are injected by the bind methods before activate runs, and activate relies on
 * confAdmin already being bound. Deactivate withdraws both registrations and drops the plugin.
 */
package com.valbevan.fusionreactor.plugin.frlr;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * With policy IGNORE the component activates without configuration of its own; the plugin's
 * settings are read explicitly under servicePid instead.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class LogRotatorComponent {
    private Dictionary runningConfiguration = null;
    private IPluginService pluginService = null;
    private ServiceRegistration pluginServiceRegistration = null;
    private ServiceRegistration eventHandlerRegistration = null;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService = null;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin confAdmin = null;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IFusionLoggerService fls;

    private Configuration configuration = null;
    private LogRotatorPlugin logRotatorPlugin;
    private ComponentContext componentContext = null;

    /**
     * Key of the persisted configuration record that holds the plugin's settings.
     */
    private final String servicePid = "com/valbevan/fusionreactor/plugin/frlr/LogRotatorComponent";

    public LogRotatorComponent() {
    }

    protected void activate(ComponentContext componentContext) throws Throwable {
        try {
            // The plugin is built first because the event handler registration and the plugin
            // service both hand out this same instance.
            logRotatorPlugin = new LogRotatorPlugin(componentContext.getBundleContext());

            Dictionary<String, Object> props = new Hashtable<String, Object>();
            props.put(EventConstants.EVENT_TOPIC, "logChangeEvent");
            eventHandlerRegistration = componentContext.getBundleContext().registerService(EventHandler.class.getName(), logRotatorPlugin, props);

            logRotatorPlugin.setSymbolicName(componentContext.getBundleContext().getBundle().getSymbolicName());

            runningConfiguration = new Hashtable();
            runningConfiguration.put(Constants.SERVICE_PID, servicePid);

            // Creates the record if none exists; a new record has null properties, which selects
            // the defaults branch below.
            Configuration configuration = confAdmin.getConfiguration(servicePid, null);
            // This must run before setPluginConfiguration, because setConfigurationUpdater creates
            // the ConfigurationManager that setPluginConfiguration forwards to.
            logRotatorPlugin.setConfigurationUpdater(new ConfigurationUpdaterImpl(configuration));

            // On the first run the empty default dictionary is persisted, so later activations
            // take the else branch.
            if (configuration.getProperties() == null) {
                Dictionary cleanConfiguration = logRotatorPlugin.getDefaultPluginConfiguration();

                configuration.update(cleanConfiguration);

                logRotatorPlugin.setPluginConfiguration(cleanConfiguration);
            } else {
                logRotatorPlugin.setPluginConfiguration(configuration.getProperties());
            }


            // Registered last, so the plugin is published only after it has been configured.
            pluginServiceRegistration = componentContext.getBundleContext().registerService(IPluginService.class.getName(), new ServiceImpl(), null);
        } catch (Throwable t) {
            // On any failure the registrations made so far are undone before rethrowing, so a
            // half-initialised plugin does not stay registered.
            if (pluginServiceRegistration != null) {
                pluginServiceRegistration.unregister();
            }
            if (eventHandlerRegistration != null)
                eventHandlerRegistration.unregister();
            throw t;
        }
    }

    protected void deactivate(ComponentContext componentContext) throws Exception {
        if (pluginServiceRegistration != null)
            pluginServiceRegistration.unregister();
        if (eventHandlerRegistration != null)
            eventHandlerRegistration.unregister();


        // From here on ServiceImpl.getPlugin returns null.
        this.logRotatorPlugin = null;
    }


    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService service) {
        // The field is cleared only when the departing service is the one held, so a replacement
        // that was bound first is not wiped.
        if (this.logService == service)
            this.logService = null;
    }

    protected void bindConfAdmin(ConfigurationAdmin confAdmin) {
        this.confAdmin = confAdmin;
    }

    protected void unbindConfAdmin(ConfigurationAdmin admin) {
        if (this.confAdmin == admin)
            this.confAdmin = null;
    }

    protected void bindFls(IFusionLoggerService fls) {
        this.fls = fls;
    }

    protected void unbindFls(IFusionLoggerService service) {
        if (this.fls == service)
            this.fls = null;
    }


    /**
     * Reads the component's field on each call, so callers get whatever plugin the component holds
     * at that moment.
     */
    private class ServiceImpl implements IPluginService {

        public IPlugin getPlugin() {
            return logRotatorPlugin;
        }

    }


    /**
     * Gives the plugin a way to write its settings back to the ConfigurationAdmin record without
     * handing it the Configuration object.
     */
    private class ConfigurationUpdaterImpl implements IConfigurationUpdater {
        private final Configuration configuration;

        public ConfigurationUpdaterImpl(Configuration configuration) {
            this.configuration = configuration;
        }

        public void update(Dictionary dictionary) throws IOException {
            this.configuration.update(dictionary);
        }

    }
}
