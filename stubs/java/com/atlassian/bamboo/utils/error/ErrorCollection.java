// Stand-in for the Bamboo API type ErrorCollection: only the members used.
package com.atlassian.bamboo.utils.error;

import java.io.Serializable;

public interface ErrorCollection extends Serializable {
    String addErrorMessage(String message);

    boolean hasAnyErrors();
}
