// Stand-in for the UPM type PluginLicenseRemovedEvent: only the members used.
package com.atlassian.upm.api.license.event;

public class PluginLicenseRemovedEvent {
}
