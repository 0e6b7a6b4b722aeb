package io.raldavio.smb.services;

import io.raldavio.smb.models.dto.source.SourceDto;
import io.raldavio.smb.models.dto.source.SourceTypeDto;

import java.util.List;

/**
 * Sources and source types as DTOs, credentials blanked.
 */
public interface SourceService {

    /** @return All stored sources */
    List<SourceDto> getSourceDtos();

    /** @return The source of the id; null when none */
    SourceDto getSourceDto(String id);

    /** @return All source types */
    List<SourceTypeDto> getSourceTypeDtos();
}
