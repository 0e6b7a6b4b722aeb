package io.raldavio.smb.models.dto;

import io.raldavio.smb.models.external.hashicorp.HashiEngineType;

import org.jetbrains.annotations.NotNull;

/**
 * A HashiCorp Vault engine type offered on the admin page; ordered by name.
 */
public class HcvEngineTypeDto implements Comparable<HcvEngineTypeDto> {
    private final String key;
    private final String name;

    public HcvEngineTypeDto(HashiEngineType type) {
        this.key = type.getKey();
        // The shown name follows HashiEngineType.toString.
        this.name = type.toString();
    }

    /** The key the form sends. */
    public String getKey() {
        return key;
    }

    /** The name the form shows. */
    public String getName() {
        return name;
    }

    @Override
    public int compareTo(@NotNull HcvEngineTypeDto other) {
        // Sorts by display name, not by key.
        return name.compareTo(other.name);
    }
}
