package io.raldavio.smb.services;

/**
 * The current time.
 */
public interface TimeKeeper {

    /** @return The current time in ISO 8601 form */
    String iso8601Now();
}
