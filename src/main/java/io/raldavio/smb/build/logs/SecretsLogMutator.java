package io.raldavio.smb.build.logs;

import com.atlassian.bamboo.build.LogEntry;
import com.atlassian.bamboo.build.logger.LogMutator;
import com.atlassian.bamboo.variable.VariableDefinitionIdentifier;
import com.google.common.base.Strings;

import io.raldavio.smb.Constants;
import io.raldavio.smb.services.VariableParser;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Log mutator used to find and replace occurrences of secret variable values in logs.
 * <p>
 * The mutator works by comparing original and effective values of each variable. Those, whose original value is a reference to a secret
 * value are used to compare values of each of the build's variables. If the effective value of a variable differs from the original value,
 * then that effective value is searched for in build logs and if found, replaced with a generic string.
 */
public class SecretsLogMutator implements LogMutator {
    private static final Logger logger = Logger.getLogger(SecretsLogMutator.class);

    private final VariableParser variableParser;
    private final List<VariableDefinitionIdentifier> originalVariables;
    private final List<VariableDefinitionIdentifier> effectiveVariables;

    /**
     * Constructor.
     *
     * @param variableParser      The implementation of {@link VariableParser} used to determine if a variable value is a secret
     *                            reference
     * @param originalVariables   A list of variables as originally specified in the build
     * @param effectiveVariables  A list of variables as contain effective values
     */
    public SecretsLogMutator(VariableParser variableParser,
                             List<VariableDefinitionIdentifier> originalVariables,
                             List<VariableDefinitionIdentifier> effectiveVariables) {
        this.variableParser = variableParser;
        this.originalVariables = originalVariables;
        this.effectiveVariables = effectiveVariables;
    }

    @Override
    public LogEntry mutate(@NotNull LogEntry logEntry) {
        return removeSecretValues(logEntry);
    }

    @Override
    public LogEntry mutateError(@NotNull LogEntry logEntry) {
        return removeSecretValues(logEntry);
    }

    /**
     * Creates a new log line where occurrences of secret values are replaced by a generic string
     *
     * @param logEntry The source log entry with secret values
     * @return A log entry where secret values are replaced by a generic string
     */
    private LogEntry removeSecretValues(@NotNull LogEntry logEntry) {
        String logLine = logEntry.getUnstyledLog();

        // Each effective variable is checked against its original definition, so with n effective
        // and m original variables a log line costs up to n*m key comparisons.
        for (VariableDefinitionIdentifier variable : effectiveVariables) {
            final String originalValue = getOriginalWhenSecret(variable);
            final String variableValue = variable.getValue();

            // A value is masked only when its original was a secret reference and resolution
            // changed it; an unresolved reference equal to its original stays visible, and null or
            // empty values are skipped.
            if (!Strings.isNullOrEmpty(variableValue) &&
                originalValue != null &&
                !variableValue.equals(originalValue)) {
                // Multi-line secrets are split so each line is masked on its own, because log
                // entries carry single lines; both LF and CRLF endings are accepted.
                String[] variableLines = variableValue.split("\\r?\\n");

                for (String variableLine : variableLines) {
                    // The empty-line check matters because a blank line inside a secret would
                    // otherwise match every log line and mask nothing useful.
                    if (logLine.contains(variableLine) && !Strings.isNullOrEmpty(variableLine)) {
                        // Only the reference text from the original value is logged, never the
                        // resolved secret itself.
                        logger.debug(String.format("Substituting occurrence of secret variable: %s", originalValue));
                        logLine = logLine.replace(variableLine, Constants.SECRET_SUBSTITUTE);
                    }
                }
            }
        }

        // The entry is always cloned, even when nothing was replaced, so callers receive a new
        // entry either way.
        return logEntry.cloneAndMutate(logLine);
    }

    /**
     * Searches the list of original variables to find the whose key matched the given variable and return its original value
     * when that value is a secret reference.
     *
     * @param effectiveVariable A variable identifier carrying its effective value
     * @return The original value of the variable when it's a secret reference; null otherwise
     */
    private String getOriginalWhenSecret(final VariableDefinitionIdentifier effectiveVariable) {
        final String key = effectiveVariable.getKey();

        // The first original variable with a matching key whose value is a secret reference wins;
        // matching keys with non-secret values are passed over.
        for (VariableDefinitionIdentifier originalVariable : originalVariables) {
            if (originalVariable.getKey().equals(key)) {
                final String originalValue = originalVariable.getValue();

                if (variableParser.isSecretValue(originalValue)) {
                    return originalValue;
                }
            }
        }

        // Null here means "not a secret", which makes the caller leave this variable's value
        // unmasked.
        return null;
    }
}
