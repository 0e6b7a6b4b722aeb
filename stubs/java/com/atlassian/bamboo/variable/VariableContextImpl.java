// Stand-in for the Bamboo API type VariableContextImpl: only the members used.
package com.atlassian.bamboo.variable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class VariableContextImpl implements VariableContext {
    private final Map<String, VariableDefinitionContext> definitions;
    private final Map<String, VariableDefinitionContext> originals = new LinkedHashMap<>();
    private final Map<String, VariableDefinitionContext> locals = new LinkedHashMap<>();

    public VariableContextImpl(Map<String, VariableDefinitionContext> definitions) {
        this.definitions = definitions;
        for (VariableDefinitionContext v : definitions.values()) {
            originals.put(v.getKey(), new VariableDefinitionContextImpl(v.getKey(), v.getValue(), v.getVariableType()));
        }
    }

    public Map<String, VariableDefinitionContext> getOriginalVariables() {
        return Collections.unmodifiableMap(originals);
    }

    public Map<String, VariableDefinitionContext> getEffectiveVariables() {
        Map<String, VariableDefinitionContext> effective = new LinkedHashMap<>(definitions);
        effective.putAll(locals);
        return effective;
    }

    public void addLocalVariable(String key, String value) {
        locals.put(key, new VariableDefinitionContextImpl(key, value, VariableType.CUSTOM));
    }
}
