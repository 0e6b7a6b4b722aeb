/*
 * Answers whether the plugin's license is valid by asking the plugin license manager for the
 * current license. In developer mode it reports valid without any lookup. The constructor reads
 * the plugin key once from the license manager and registers this instance with the license event
 * registry, so its listener methods receive license check, change and removal events. Each
 * validity check reads the license fresh, so no license state is held between calls.
 */
package io.raldavio.smb;

import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.license.event.PluginLicenseCheckEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;
import com.atlassian.upm.api.util.Option;

import io.raldavio.smb.utils.Utils;

import java.util.Iterator;

import org.springframework.beans.factory.annotation.Autowired;

@BambooComponent("licenseChecker")
public class LicenseCheckerImpl implements LicenseChecker {

    private final PluginController pluginController;
    private final PluginLicenseManager pluginLicenseManager;
    private final String pluginKey;

    @Autowired
    public LicenseCheckerImpl(@BambooImport PluginController pluginController, @BambooImport PluginLicenseManager pluginLicenseManager, @BambooImport PluginLicenseEventRegistry pluginLicenseEventRegistry) {
        this.pluginController = pluginController;
        this.pluginLicenseManager = pluginLicenseManager;
        // Read once here, so the key stays fixed for the lifetime of this component.
        this.pluginKey = pluginLicenseManager.getPluginKey();
        // register plugin to receive license events
        pluginLicenseEventRegistry.register(this);
    }

    @EventListener
    public void handleEvent(final PluginLicenseCheckEvent event) {
    }

    @EventListener
    public void handleEvent(final PluginLicenseChangeEvent event) {
    }

    @EventListener
    public void handleEvent(final PluginLicenseRemovedEvent event) {
    }

    @Override
    public boolean isLicenseValid() {
        // The developer-mode check comes first, so in that mode the license manager is never
        // consulted.
        if (Utils.isDevMode()) {
            // developer mode, always works
            return true;
        }

        // Fetched on every call rather than cached, so a license installed or removed since the
        // last call is seen by the next check.
        Option<PluginLicense> license = this.pluginLicenseManager.getLicense();
        return this.isValidLicense(license);
    }


    /**
     * The Option is empty when the manager has no license. Its iterator then has no element and
     * the result is false. Otherwise the single license's own isValid decides the answer.
     */
    private boolean isValidLicense(Option<PluginLicense> maybeLicense) {
        Iterator<PluginLicense> iterator = maybeLicense.iterator();
        if (iterator.hasNext()) {
            PluginLicense license = iterator.next();
            return license.isValid();
        }
        return false;
    }

    private void disablePlugin() {
        this.pluginController.disablePlugin(this.pluginKey);
    }
}
