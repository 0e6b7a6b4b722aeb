package io.raldavio.smb.build.actions.base;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.variable.VariableContext;

import io.raldavio.smb.Constants;
import io.raldavio.smb.build.logs.SecretsLogMutator;
import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.services.SecretResolver;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.services.VariableParser;
import io.raldavio.smb.utils.exceptions.SerializationException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A base class for actions that resolve secrets and mask them in the build log.
 */
public abstract class SecretsResolverBaseAction {
    /**
     * Records errors from saving secret references; those failures are logged and never stop the
     * build.
     */
    private static final Logger logger = Logger.getLogger(SecretsResolverBaseAction.class);
    protected final VariableParser variableParser;

    protected SecretsResolverBaseAction(VariableParser variableParser) {
        this.variableParser = variableParser;
    }

    /**
     * Adds a mutator to the logger that masks the values resolved from secret references.
     */
    protected void ensureLogObfuscation(BuildLogger buildLogger, VariableContext variableContext) {
        // Both lists are snapshots taken now, so variables added to the context afterwards are not
        // masked by this mutator.
        buildLogger.getMutatorStack().add(new SecretsLogMutator(variableParser,
                new ArrayList<>(variableContext.getOriginalVariables().values()),
                new ArrayList<>(variableContext.getEffectiveVariables().values())));
    }

    /**
     * Records the references (never the values) of the context's secret variables on its current result, for the webhooks.
     */
    protected void recordSecretReferences(CommonContext context, SecretResolver secretResolver, Serializer serializer) {
        // Only raw references are stored, so no resolved value ends up in the result's custom
        // build data.
        List<String> references = new ArrayList<>();
        for (SecretVariable secretVariable : secretResolver.collectSecretVariables(context.getVariableContext())) {
            references.add(secretVariable.getRaw());
        }
        try {
            context.getCurrentResult().getCustomBuildData().put(Constants.RUNTIME_SECRET_DATA_BUILD_KEY, serializer.serialize(references));
        } catch (SerializationException ex) {
            // On failure nothing is stored; readSecretVariables then finds no data and the
            // webhooks see no secrets.
            logger.error(ex.getMessage(), ex);
        }
    }
}
