package io.raldavio.smb.build.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.bamboo.build.SimpleLogEntry;
import com.atlassian.bamboo.variable.VariableDefinitionIdentifier;

import io.raldavio.smb.services.impl.VariableParserImpl;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SecretsLogMutatorTest {

    private static VariableDefinitionIdentifier variable(String key, String value) {
        return new VariableDefinitionIdentifier() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public String getValue() {
                return value;
            }
        };
    }

    private final SecretsLogMutator mutator = new SecretsLogMutator(new VariableParserImpl(),
            Arrays.asList(variable("password", "%vault:db/password%"), variable("missing", "%vault:nothing%"),
                    variable("plain", "visible")),
            Arrays.asList(variable("password", "s3cr3t"), variable("missing", "%vault:nothing%"),
                    variable("plain", "visible")));

    private String mutate(String line) {
        return mutator.mutate(new SimpleLogEntry(line)).getUnstyledLog();
    }

    @Test
    void masksResolvedSecretsAndLeavesTheRestVisible() {
        assertEquals("password=********", mutate("password=s3cr3t"));
        assertEquals("unresolved %vault:nothing% and visible", mutate("unresolved %vault:nothing% and visible"));
        assertEquals("error ********", mutator.mutateError(new SimpleLogEntry("error s3cr3t")).getUnstyledLog());
    }
}
