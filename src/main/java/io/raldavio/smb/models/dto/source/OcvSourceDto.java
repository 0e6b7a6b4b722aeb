/*
 * Adds region, tenancy, compartment, vault and user ids, plus a private key with its fingerprint
 * and password, to the common source fields.
 */
package io.raldavio.smb.models.dto.source;

/**
 * Oracle Cloud Vault source DTO.
 */
public class OcvSourceDto extends SourceDto {
    public String regionId;
    public String tenancyId;
    public String compartmentId;
    public String vaultId;
    public String userId;
    public String privateKey;
    public String privateKeyFingerprint;
    public String privateKeyPassword;
}
