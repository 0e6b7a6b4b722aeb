package io.raldavio.smb.services;

/**
 * Format checks of single input values; each gives false for null.
 */
public interface Validator {

    /** @return True for a GUID such as 3f2504e0-4f89-11d3-9a0c-0305e82c3301 */
    boolean isGuid(String value);

    /** @return True for an absolute http or https URL */
    boolean isUrl(String value);

    /** @return True for letters, digits and dashes only */
    boolean isAlphanumWithDash(String value);

    /** @return True for a valid Azure Key Vault name */
    boolean isValidAkvVaultName(String value);

    /** @return True for a valid HashiCorp Vault namespace */
    boolean isValidNamespace(String value);

    /** @return True for a valid secret path */
    boolean isValidSecretPath(String value);

    /** @return True for a valid Thycotic Secret Server folder path */
    boolean isValidSecretPathV2(String value);

    /** @return True for an MD5 fingerprint */
    boolean isMD5(String value);
}
