// Stand-in for the Bamboo API type VariableContext: only the members used.
package com.atlassian.bamboo.variable;

import java.io.Serializable;
import java.util.Map;

public interface VariableContext extends Serializable {
    /** The variables as they were when the context was made. */
    Map<String, VariableDefinitionContext> getOriginalVariables();

    /** The variables with local ones hiding those of the same key. */
    Map<String, VariableDefinitionContext> getEffectiveVariables();

    void addLocalVariable(String key, String value);
}
