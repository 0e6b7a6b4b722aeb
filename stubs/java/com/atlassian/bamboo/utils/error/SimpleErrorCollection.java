// Stand-in for the Bamboo API type SimpleErrorCollection: only the members used.
package com.atlassian.bamboo.utils.error;

import java.util.ArrayList;
import java.util.List;

public class SimpleErrorCollection implements ErrorCollection {
    private final List<String> errorMessages = new ArrayList<>();

    public String addErrorMessage(String message) {
        errorMessages.add(message);
        return message;
    }

    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty();
    }
}
