/*
 * Lifecycle states a secret variable moves through: not yet looked up, looked up with a value, or
 * looked up and failed.
 */
package io.raldavio.smb.models.domain.secret;

public enum SecretStatus {
    UNRESOLVED,
    RESOLVED,
    ERROR
}
