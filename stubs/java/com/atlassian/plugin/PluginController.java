// Stand-in for the Atlassian Plugins type PluginController: only the members used.
package com.atlassian.plugin;

public interface PluginController {
    void disablePlugin(String key);
}
