package io.raldavio.smb.models.dto.source;

import io.raldavio.smb.models.domain.source.SourceType;

/**
 * A source type offered on the admin page.
 */
public class SourceTypeDto {
    private final String key;
    private final String name;

    public SourceTypeDto(SourceType type) {
        this.key = type.getKey();
        // The shown name follows SourceType.toString.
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
}
