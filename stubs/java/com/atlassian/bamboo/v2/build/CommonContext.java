// Stand-in for the Bamboo API type CommonContext: only the members used.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.ResultKey;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.variable.VariableContext;

import java.io.Serializable;

public interface CommonContext extends Serializable {
    ResultKey getResultKey();

    VariableContext getVariableContext();

    ErrorCollection getErrorCollection();

    CurrentResult getCurrentResult();
}
