/*
 * Lists the key/value engine versions a vault source can use, each pairing a stored key from
 * Constants with the label that toString shows, while fromKey turns a stored key back into its
 * constant.
 */
package io.raldavio.smb.models.external.hashicorp;

import io.raldavio.smb.Constants;

import org.apache.commons.lang.NotImplementedException;

/**
 * Versions of HashiCorp Vault's key/value secrets engine.
 */
public enum HashiEngineType {
    KV_V1(Constants.HASHI_ENGINE_TYPE_KV_V1, "KV Version 1"),
    KV_V2(Constants.HASHI_ENGINE_TYPE_KV_V2, "KV Version 2");

    private final String key;
    private final String displayName;

    HashiEngineType(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public String getKey() { return key; }

    @Override
    public String toString() { return displayName; }

    /**
     * Null and unknown keys both throw NotImplementedException.
     */
    public static HashiEngineType fromKey(String key) {
        for (HashiEngineType type : values()) {
            // The match is exact, so a key that differs only in case or surrounding spaces finds
            // no constant and reaches the throw.
            if (type.key.equals(key)) {
                return type;
            }
        }
        throw new NotImplementedException();
    }
}
