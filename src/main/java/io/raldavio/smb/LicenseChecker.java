package io.raldavio.smb;

/**
 * Tells whether the plugin runs under a valid licence.
 */
public interface LicenseChecker {

    /** @return True when a valid licence is installed, or in developer mode */
    boolean isLicenseValid();
}
