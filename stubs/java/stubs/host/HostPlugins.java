// Stand-in for UPM's PluginLicenseManager and PluginLicenseEventRegistry and the plugin system's PluginController.
package stubs.host;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginController;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;
import com.atlassian.upm.api.util.Option;

/** Holds no licence: only a test's own call to setLicense gives it one. */
public class HostPlugins implements PluginLicenseManager, PluginLicenseEventRegistry, PluginController {
    private final String pluginKey;
    private final EventPublisher events;
    private volatile PluginLicense license;
    /** Whether the plugin asked to be disabled. */
    public volatile boolean disabled;

    HostPlugins(String pluginKey, EventPublisher events) {
        this.pluginKey = pluginKey;
        this.events = events;
    }

    public Option<PluginLicense> getLicense() {
        PluginLicense current = license;
        return current == null ? Option.<PluginLicense>none() : Option.some(current);
    }

    public String getPluginKey() {
        return pluginKey;
    }

    /** For tests only: installs a licence (null removes it) and tells the registered listeners. */
    public void setLicense(PluginLicense license) {
        this.license = license;
        events.publish(license == null ? new PluginLicenseRemovedEvent() : new PluginLicenseChangeEvent());
    }

    public void register(Object listener) {
        events.register(listener);
    }

    /**
     * This only records the request, while the real PluginController disables the plugin with the
     * given key.
     */
    public void disablePlugin(String key) {
        disabled = true;
        System.out.println("Plugin disabled: " + key);
    }
}
