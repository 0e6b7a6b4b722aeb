package io.raldavio.smb.models.dto;

import io.raldavio.smb.models.external.hashicorp.HashiEngineType;

import org.jetbrains.annotations.NotNull;

/**
 * A HashiCorp Vault engine type offered on the admin page; ordered by name.
 */
public class HcvEngineTypeDto implements Comparable<HcvEngineTypeDto> {
    public String key;
    public String name;

    public HcvEngineTypeDto(HashiEngineType type) {
        this.key = type.getKey();
        this.name = type.toString();
    }

    @Override
    public int compareTo(@NotNull HcvEngineTypeDto other) {
        return name.compareTo(other.name);
    }
}
