package io.raldavio.smb.models.dto;

/**
 * The licence state shown on the admin page.
 */
public class LicenseDto {
    public boolean isValid;

    public LicenseDto(boolean isValid) {
        this.isValid = isValid;
    }
}
