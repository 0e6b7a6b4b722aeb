package io.raldavio.smb.services;

/**
 * Access to the plugin's components from outside its container.
 */
public interface PluginContainerManager {

    /** @return The component of the given name and type */
    <T> T getComponent(String name, Class<T> requiredType);

    /** Fills the dependencies of an object created outside the container. */
    void autowireComponent(Object object);
}
