/*
 * Works in two passes around the secret fetch: collectSecretVariables parses every effective
 * variable value and keeps those that are secret references, and applySecretVariables maps each
 * resolved reference's raw text to its secret and sets a local variable of the same name for every
 * variable whose value parses to such a reference. Unresolved references leave their variables
 * unchanged.
 */
package io.raldavio.smb.services.impl;

import com.atlassian.bamboo.variable.VariableContext;
import com.atlassian.bamboo.variable.VariableDefinitionContext;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.services.SecretResolver;
import io.raldavio.smb.services.VariableParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Finds the secret references among a context's variables and puts resolved secrets in their place.
 */
@BambooComponent("secretResolver")
public class SecretResolverImpl implements SecretResolver {

    private final VariableParser variableParser;

    @Autowired
    public SecretResolverImpl(VariableParser variableParser) {
        this.variableParser = variableParser;
    }

    @Override
    public Set<SecretVariable> collectSecretVariables(VariableContext variableContext) {
        // If two variables hold references that SecretVariable treats as equal, the set keeps one;
        // applying still reaches both, because it matches by raw text.
        Set<SecretVariable> secretVariables = new HashSet<>();
        for (VariableDefinitionContext variable : variableContext.getEffectiveVariables().values()) {
            SecretVariable secretVariable = variableParser.parse(variable.getValue());
            if (secretVariable != null) {
                secretVariables.add(secretVariable);
            }
        }
        return secretVariables;
    }

    @Override
    public void applySecretVariables(VariableContext variableContext, Set<SecretVariable> secretVariables) {
        Map<String, String> secrets = new HashMap<>();
        for (SecretVariable secretVariable : secretVariables) {
            if (secretVariable.isResolved()) {
                // Keyed by the raw reference text, so every variable holding that same text gets
                // the secret.
                secrets.put(secretVariable.getRaw(), secretVariable.getSecret());
            }
        }
        // the original definitions stay; the secret becomes the effective value of the variable
        for (Map.Entry<String, VariableDefinitionContext> variable : new HashMap<>(variableContext.getEffectiveVariables()).entrySet()) {
            // The loop runs over a copy taken before any addLocalVariable call, and parses each
            // value again so variables are matched by content rather than by name.
            SecretVariable secretVariable = variableParser.parse(variable.getValue().getValue());
            if (secretVariable != null && secrets.containsKey(secretVariable.getRaw())) {
                variableContext.addLocalVariable(variable.getKey(), secrets.get(secretVariable.getRaw()));
            }
        }
    }
}
