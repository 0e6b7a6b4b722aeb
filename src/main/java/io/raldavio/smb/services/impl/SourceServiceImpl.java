/*
 * Serves sources and source types as DTOs for callers. getSourceDtos maps every stored source with
 * the injected Mapper, and getSourceDto maps one source by id. getSourceTypeDtos builds one DTO
 * per SourceType constant without touching the repository. The class holds no state beyond its two
 * injected collaborators.
 */
package io.raldavio.smb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.domain.source.SourceType;
import io.raldavio.smb.models.dto.source.SourceDto;
import io.raldavio.smb.models.dto.source.SourceTypeDto;
import io.raldavio.smb.repositories.SourceRepository;
import io.raldavio.smb.services.Mapper;
import io.raldavio.smb.services.SourceService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The sources and source types as the UI and the API show them.
 */
@BambooComponent("sourceService")
public class SourceServiceImpl implements SourceService {

    private final SourceRepository sourceRepository;
    private final Mapper mapper;

    @Autowired
    public SourceServiceImpl(SourceRepository sourceRepository, Mapper mapper) {
        this.sourceRepository = sourceRepository;
        this.mapper = mapper;
    }

    @Override
    public List<SourceDto> getSourceDtos() {
        final List<SourceDto> dtos = new ArrayList<>();
        // The DTOs keep the order in which the repository's getAll returns the sources.
        for (Source source : sourceRepository.getAll()) {
            dtos.add(mapper.map(source, SourceDto.class));
        }
        return dtos;
    }

    @Override
    public SourceDto getSourceDto(String id) {
        final Source source = sourceRepository.get(id);
        // An unknown id yields null rather than an exception, leaving the caller to answer it as
        // not found.
        return source == null ? null : mapper.map(source, SourceDto.class);
    }

    @Override
    public List<SourceTypeDto> getSourceTypeDtos() {
        final List<SourceTypeDto> dtos = new ArrayList<>();
        // The order follows the declaration order of the SourceType constants.
        for (SourceType type : SourceType.values()) {
            dtos.add(new SourceTypeDto(type));
        }
        return dtos;
    }
}
