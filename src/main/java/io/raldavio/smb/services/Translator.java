package io.raldavio.smb.services;

/**
 * Looks up the plugin's i18n texts.
 */
public interface Translator {

    /** @return The text of the key with the arguments filled in */
    String get(String key, Object... args);
}
