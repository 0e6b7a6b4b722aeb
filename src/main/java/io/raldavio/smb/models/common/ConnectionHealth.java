/*
 * Holds the result of a connection check as a health flag and an error text; the constructor
 * accepts any combination of the two.
 */
package io.raldavio.smb.models.common;

public class ConnectionHealth {
    private final boolean isHealthy;
    private final String error;

    public ConnectionHealth(boolean isHealthy, String error) {
        this.isHealthy = isHealthy;
        this.error = error;
    }

    public boolean isHealthy() {
        return isHealthy;
    }

    public String getError() {
        return error;
    }
}
