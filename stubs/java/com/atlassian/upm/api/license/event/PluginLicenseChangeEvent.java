// Stand-in for the UPM type PluginLicenseChangeEvent: only the members used.
package com.atlassian.upm.api.license.event;

public class PluginLicenseChangeEvent {
}
