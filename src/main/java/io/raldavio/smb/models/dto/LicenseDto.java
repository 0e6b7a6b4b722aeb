package io.raldavio.smb.models.dto;

/**
 * The licence state shown on the admin page.
 */
public class LicenseDto {
    /**
     * Fixed at construction; a licence change needs a new DTO.
     */
    private final boolean isValid;

    public LicenseDto(boolean isValid) {
        this.isValid = isValid;
    }

    /** Whether the licence is valid. */
    public boolean isValid() {
        return isValid;
    }
}
