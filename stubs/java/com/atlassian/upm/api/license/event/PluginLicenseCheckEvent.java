// Stand-in for the UPM type PluginLicenseCheckEvent: only the members used.
package com.atlassian.upm.api.license.event;

public class PluginLicenseCheckEvent {
}
