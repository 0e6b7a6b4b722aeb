/*
 * Gives event listeners two shared pieces: registration with the event publisher during
 * construction, and a helper that turns the serialized list of secret references stored on a
 * result back into a set of parsed secret variables. Because the super call runs first, a subclass
 * is registered before its own fields are assigned.
 */
package io.raldavio.smb.build.listeners;

import com.atlassian.event.api.EventPublisher;
import com.google.common.base.Strings;
import com.google.gson.reflect.TypeToken;

import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.services.VariableParser;
import io.raldavio.smb.utils.exceptions.SerializationException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A base class for event listeners; the constructor registers the listener with the publisher.
 */
public abstract class BaseEventListener {
    private static final Logger logger = Logger.getLogger(BaseEventListener.class);

    protected BaseEventListener(EventPublisher eventPublisher) {
        eventPublisher.register(this);
    }

    /**
     * Reads back the secret references that the pre-queued action recorded on the result.
     */
    protected static Set<SecretVariable> readSecretVariables(String data, Serializer serializer, VariableParser variableParser) {
        // A HashSet, so references that parse to equal SecretVariable objects appear only once.
        Set<SecretVariable> secretVariables = new HashSet<>();
        // Null or "" data returns an empty set without calling the serializer.
        if (Strings.isNullOrEmpty(data)) {
            return secretVariables;
        }
        try {
            List<String> references = serializer.deserialize(data, new TypeToken<List<String>>() {
            }.getType());
            for (String reference : references) {
                // References for which the parser returns null are skipped rather than added.
                SecretVariable secretVariable = variableParser.parse(reference);
                if (secretVariable != null) {
                    secretVariables.add(secretVariable);
                }
            }
        } catch (SerializationException ex) {
            // The failure is logged, not thrown, and the set built so far is returned, so a
            // listener still proceeds, possibly with no variables.
            logger.error(ex.getMessage(), ex);
        }
        return secretVariables;
    }
}
