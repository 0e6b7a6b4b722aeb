// Stand-in for the Bamboo API type VariableDefinitionContext: only the members used.
package com.atlassian.bamboo.variable;

import java.io.Serializable;

public interface VariableDefinitionContext extends VariableDefinitionIdentifier, Serializable {
    void setValue(String value);

    VariableType getVariableType();
}
