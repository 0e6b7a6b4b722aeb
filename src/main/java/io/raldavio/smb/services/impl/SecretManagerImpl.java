/*
 * Groups the requested variables by source name so each source is loaded, scope-checked and
 * fetched once. For each group it either marks the unresolved variables with an error (unknown
 * source, out of scope or a failing client) or hands the whole group to the client for the
 * source's type. Variables are changed in place and the same set that came in is returned.
 */
package io.raldavio.smb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.domain.source.SourceType;
import io.raldavio.smb.repositories.SourceRepository;
import io.raldavio.smb.services.ScopeManager;
import io.raldavio.smb.services.SecretManager;
import io.raldavio.smb.sources.SourceClientResolver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Resolves secret variables source by source, within each source's scope.
 */
@BambooComponent("secretManager")
public class SecretManagerImpl implements SecretManager {
    private static final Logger logger = Logger.getLogger(SecretManagerImpl.class);

    private final SourceRepository sourceRepository;
    private final ScopeManager scopeManager;
    private final SourceClientResolver sourceClientResolver;

    @Autowired
    public SecretManagerImpl(SourceRepository sourceRepository, ScopeManager scopeManager, SourceClientResolver sourceClientResolver) {
        this.sourceRepository = sourceRepository;
        this.scopeManager = scopeManager;
        this.sourceClientResolver = sourceClientResolver;
    }

    @Override
    public Set<SecretVariable> resolveAll(Set<SecretVariable> secretVariables, String parentKey, String childKey) {
        Map<String, Set<SecretVariable>> bySource = new HashMap<>();
        for (SecretVariable secretVariable : secretVariables) {
            // References to the same source, e.g. %vault:a% and %vault:b%, share one group and so
            // one fetch call.
            bySource.computeIfAbsent(secretVariable.getSource(), name -> new HashSet<>()).add(secretVariable);
        }

        for (Map.Entry<String, Set<SecretVariable>> entry : bySource.entrySet()) {
            // The repository returns the source with its credentials decrypted, ready for the
            // client.
            Source source = sourceRepository.getByName(entry.getKey());
            if (source == null) {
                setErrors(entry.getValue(), String.format("Source %s does not exist", entry.getKey()));
            } else if (!scopeManager.isAuthorized(source, parentKey, childKey)) {
                setErrors(entry.getValue(), String.format("Source %s is not available to %s", source.name, childKey));
            } else {
                try {
                    // A failure in SourceType.fromKey or the client lookup is caught below as
                    // well, so it marks this group and the remaining sources are still processed.
                    sourceClientResolver.getSourceClient(SourceType.fromKey(source.type)).fetchSecrets(source, entry.getValue());
                } catch (RuntimeException ex) {
                    logger.error(ex.getMessage(), ex);
                    // String.valueOf turns a null message into the text "null", so every affected
                    // variable still gets an error.
                    setErrors(entry.getValue(), String.valueOf(ex.getMessage()));
                }
            }
        }
        return secretVariables;
    }

    private void setErrors(Set<SecretVariable> secretVariables, String error) {
        for (SecretVariable secretVariable : secretVariables) {
            // Variables a client resolved before it failed keep their secrets; only the rest
            // receive the error.
            if (!secretVariable.isResolved()) {
                secretVariable.setError(error);
            }
        }
    }
}
