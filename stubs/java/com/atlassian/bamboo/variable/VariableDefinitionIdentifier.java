// Stand-in for the Bamboo API type VariableDefinitionIdentifier: only the members used.
package com.atlassian.bamboo.variable;

public interface VariableDefinitionIdentifier {
    String getKey();

    String getValue();
}
