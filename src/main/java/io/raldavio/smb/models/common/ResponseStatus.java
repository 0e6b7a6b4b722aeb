/*
 * A two-state outcome, either SUCCESS or FAILURE.
 */
package io.raldavio.smb.models.common;

public enum ResponseStatus {
    SUCCESS,
    FAILURE
}
