/*
 * Resolves i18n keys through SAL's I18nResolver after turning every argument into a Serializable,
 * which is the type getText takes.
 */
package io.raldavio.smb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.message.I18nResolver;

import io.raldavio.smb.services.Translator;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Translates the plugin's i18n keys with SAL's resolver.
 */
@BambooComponent("translator")
public class TranslatorImpl implements Translator {

    private final I18nResolver i18nResolver;

    @Autowired
    public TranslatorImpl(@BambooImport I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String get(String key, Object... args) {
        // A null varargs array is treated as no arguments.
        final Serializable[] values = new Serializable[args == null ? 0 : args.length];
        for (int i = 0; i < values.length; i++) {
            // Serializable arguments and nulls pass through as they are; anything else is replaced
            // by its String.valueOf text.
            values[i] = args[i] instanceof Serializable || args[i] == null
                    ? (Serializable) args[i] : String.valueOf(args[i]);
        }
        return i18nResolver.getText(key, values);
    }
}
