// Stand-in for the UPM type PluginLicense: only the members used.
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
    boolean isValid();
}
