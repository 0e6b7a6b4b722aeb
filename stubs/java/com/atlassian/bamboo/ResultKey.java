// Stand-in for the Bamboo API type ResultKey: only the members used.
package com.atlassian.bamboo;

import java.io.Serializable;

public interface ResultKey extends Serializable {
    String getKey();
}
