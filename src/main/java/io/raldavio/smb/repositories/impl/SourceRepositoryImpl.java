/*
 * Keeps each source as one DbSource row whose ID column is the source id and whose DATA column is
 * the source's JSON with its credentials encrypted. Every read passes through read, which
 * deserializes and decrypts, and every write through write, which encrypts a copy before
 * serializing. getAll, getAllNames and getByName each load and decrypt every row, so a lookup by
 * name costs a full table read. Serialization failures come out as IllegalStateException.
 */
package io.raldavio.smb.repositories.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import io.raldavio.smb.models.database.DbSource;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.repositories.SourceRepository;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.utils.exceptions.SerializationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sources kept as JSON in ActiveObjects, with their credentials encrypted.
 */
@BambooComponent("sourceRepository")
public class SourceRepositoryImpl implements SourceRepository {

    private final ActiveObjects ao;
    private final SecretEncryptionService encryptionService;
    private final Serializer serializer;

    @Autowired
    public SourceRepositoryImpl(@BambooImport ActiveObjects ao,
                                @BambooImport SecretEncryptionService encryptionService,
                                Serializer serializer) {
        this.ao = ao;
        this.encryptionService = encryptionService;
        this.serializer = serializer;
    }

    @Override
    public Source get(String id) {
        // A null id yields null without querying ActiveObjects.
        final DbSource row = id == null ? null : ao.get(DbSource.class, id);
        return row == null ? null : read(row);
    }

    @Override
    public boolean exists(String id) {
        return id != null && ao.get(DbSource.class, id) != null;
    }

    @Override
    public List<Source> getAll() {
        final List<Source> sources = new ArrayList<>();
        for (DbSource row : ao.find(DbSource.class)) {
            sources.add(read(row));
        }
        return sources;
    }

    @Override
    public List<String> getAllNames(String excludedId) {
        final List<String> names = new ArrayList<>();
        for (Source source : getAll()) {
            // A null excludedId keeps every name; otherwise only the source with exactly that id
            // is left out.
            if (excludedId == null || !excludedId.equals(source.id)) {
                names.add(source.name);
            }
        }
        return names;
    }

    @Override
    public Source getByName(String name) {
        for (Source source : getAll()) {
            // Sources with a null name never match, and the first match in getAll's order is
            // returned.
            if (source.name != null && source.name.equals(name)) {
                return source;
            }
        }
        return null;
    }

    @Override
    public void add(Source source) {
        final Map<String, Object> params = new HashMap<>();
        // The primary key is the caller's id, not one ActiveObjects generates.
        params.put("ID", source.id);
        params.put("DATA", write(source));
        ao.create(DbSource.class, params);
    }

    @Override
    public void update(String id, Source source) {
        final DbSource row = ao.get(DbSource.class, id);
        if (row == null) {
            // Like the settings repository, update does not create a row for an unknown id.
            throw new IllegalArgumentException("No source " + id);
        }
        row.setData(write(source));
        row.save();
    }

    @Override
    public boolean delete(String id) {
        // A null or unknown id reports false and deletes nothing.
        final DbSource row = id == null ? null : ao.get(DbSource.class, id);
        if (row == null) {
            return false;
        }
        ao.delete(row);
        return true;
    }

    private String write(Source source) {
        try {
            // Round-tripping through JSON builds a separate object, so encrypting credentials
            // changes only the copy and the caller's source keeps its plain credentials.
            final Source copy = serializer.deserialize(serializer.serialize(source), Source.class);
            copy.encryptCredentials(encryptionService);
            return serializer.serialize(copy);
        } catch (SerializationException ex) {
            // The checked SerializationException is wrapped unchecked so the repository methods
            // need no throws clause.
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private Source read(DbSource row) {
        try {
            // The stored JSON carries the type key, from which the serializer builds the matching
            // Source subclass before decrypting.
            final Source source = serializer.deserialize(row.getData(), Source.class);
            source.decryptCredentials(encryptionService);
            return source;
        } catch (SerializationException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }
}
