// Stand-in for the Bamboo API type VariableDefinitionContextImpl: only the members used.
package com.atlassian.bamboo.variable;

public final class VariableDefinitionContextImpl implements VariableDefinitionContext {
    private final String key;
    private String value;
    private final VariableType variableType;

    public VariableDefinitionContextImpl(String key, String value, VariableType variableType) {
        this.key = key;
        this.value = value;
        this.variableType = variableType;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public VariableType getVariableType() {
        return variableType;
    }
}
