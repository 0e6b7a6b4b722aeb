// Stand-in for SAL's I18nResolver (the descriptor's i18n bundle, MessageFormat) and the TemplateRenderer (Velocity 2.3).
package stubs.host;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.Serializable;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/** A missing key resolves to itself; templates come from the classpath, read through methods and getters only. */
public class HostText implements I18nResolver, TemplateRenderer {
    private final ResourceBundle bundle;
    private final VelocityEngine velocity;

    HostText(String bundleLocation) {
        bundle = ResourceBundle.getBundle(bundleLocation.replace('/', '.'));
        Properties properties = new Properties();
        properties.setProperty("resource.loaders", "class");
        properties.setProperty("resource.loader.class.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        velocity = new VelocityEngine(properties);
        velocity.init();
    }

    public String getText(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }

    public String getText(String key, Serializable... arguments) {
        return MessageFormat.format(getText(key), (Object[]) arguments);
    }

    public void render(String templateName, Map<String, Object> context, Writer writer) {
        try {
            // Only the caller's map reaches the template. Atlassian's template renderer also adds
            // the context items that plugins register.
            velocity.getTemplate(templateName, "UTF-8").merge(new VelocityContext(new HashMap<>(context)), writer);
        } catch (RuntimeException ex) {
            throw new RenderingException(ex);
        }
    }
}
