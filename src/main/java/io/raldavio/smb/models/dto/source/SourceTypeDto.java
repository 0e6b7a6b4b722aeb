package io.raldavio.smb.models.dto.source;

import io.raldavio.smb.models.domain.source.SourceType;

/**
 * A source type offered on the admin page.
 */
public class SourceTypeDto {
    public String key;
    public String name;

    public SourceTypeDto(SourceType type) {
        this.key = type.getKey();
        this.name = type.toString();
    }
}
