/*
 * Gives code that Spring does not inject access to the plugin's application context, so it can
 * look up beans by name and type and wire dependencies into objects created elsewhere; the
 * constructor also publishes the instance statically.
 */
package io.raldavio.smb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import io.raldavio.smb.services.PluginContainerManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("pluginContainerManager")
public class PluginContainerManagerImpl implements PluginContainerManager {

    private static PluginContainerManager instance;
	
	private ApplicationContext applicationContext;
	
	@Autowired
	public PluginContainerManagerImpl(@ComponentImport ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
		
		// getInstance returns null until Spring runs this constructor, and a later construction
		// replaces the stored reference.
		instance = this;
	}
	
	@Override
	public <T> T getComponent(String name, Class<T> requiredType) {
		return applicationContext.getBean(name, requiredType);
	}

	@Override
	public void autowireComponent(Object object) {
		applicationContext.getAutowireCapableBeanFactory().autowireBean(object);
	}
	
	public static PluginContainerManager getInstance() {
		return instance;
	}
}
