// Stand-in for the UPM type PluginLicenseEventRegistry: only the members used.
package com.atlassian.upm.api.license;

public interface PluginLicenseEventRegistry {
    void register(Object listener);
}
