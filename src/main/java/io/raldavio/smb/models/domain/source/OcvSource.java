/*
 * Configuration of one secret source located by region, tenancy, compartment and vault ids, and
 * authenticated by a user id and a private key with its fingerprint and password. The user and key
 * fields are the credentials: only these four are copied from another source and passed through
 * encryption and decryption. The four location ids are never touched by those overrides. All
 * fields are public strings, set either by the long constructor or directly.
 */
package io.raldavio.smb.models.domain.source;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;

import java.util.List;

public class OcvSource extends Source {
    public String regionId;
    public String tenancyId;
    public String compartmentId;
    public String vaultId;
    public String userId;
    public String privateKey;
    public String privateKeyFingerprint;
    public String privateKeyPassword;


    public OcvSource() {
        super();
    }

    public OcvSource(String id, String name, SourceType type, boolean isScopeGlobal, boolean isPlanDeploymentAllowed,
                     List<String> scopeKeys,
                     boolean isWebhookEnabled, String webhookUrl, WebhookTriggerType webhookTriggerType) {
        super(id, name, type, isScopeGlobal, isPlanDeploymentAllowed,
                scopeKeys,
                isWebhookEnabled, webhookUrl, webhookTriggerType);
    }

    /**
     * Delegates the common fields to the shorter constructor, then stores all eight specific
     * strings without validation.
     */
    public OcvSource(String id, String name, SourceType type, boolean isScopeGlobal, boolean isPlanDeploymentAllowed,
                     List<String> scopeKeys,
                     boolean isWebhookEnabled, String webhookUrl, WebhookTriggerType webhookTriggerType,
                     String regionId, String tenancyId, String compartmentId, String vaultId, String userId,
                     String privateKey, String privateKeyFingerprint, String privateKeyPassword) {
        this(id, name, type, isScopeGlobal, isPlanDeploymentAllowed,
                scopeKeys,
                isWebhookEnabled, webhookUrl, webhookTriggerType);

        this.regionId = regionId;
        this.tenancyId = tenancyId;
        this.compartmentId = compartmentId;
        this.vaultId = vaultId;
        this.userId = userId;
        this.privateKey = privateKey;
        this.privateKeyFingerprint = privateKeyFingerprint;
        this.privateKeyPassword = privateKeyPassword;
    }


    /**
     * Accepts only an argument whose runtime class is exactly OcvSource. Copies all four
     * credential fields together, so the key, its fingerprint and its password always come from
     * the same source.
     */
    @Override
    public void copyCredentials(Source fromSource) {
        if (fromSource.getClass() != OcvSource.class) {
            throw new IllegalArgumentException();
        }

        this.userId = ((OcvSource)fromSource).userId;
        this.privateKey = ((OcvSource)fromSource).privateKey;
        this.privateKeyFingerprint = ((OcvSource)fromSource).privateKeyFingerprint;
        this.privateKeyPassword = ((OcvSource)fromSource).privateKeyPassword;
    }

    /**
     * Each of the four fields is checked on its own: a null field is skipped, and a field already
     * reported as encrypted is kept. An object that is partly encrypted therefore ends fully
     * encrypted after one call.
     */
    @Override
    public void encryptCredentials(SecretEncryptionService encryptionService) {
        if (userId != null && !encryptionService.isEncrypted(userId)) {
            userId = encryptionService.encrypt(userId);
        }
        if (privateKey != null && !encryptionService.isEncrypted(privateKey)) {
            privateKey = encryptionService.encrypt(privateKey);
        }
        if (privateKeyFingerprint != null && !encryptionService.isEncrypted(privateKeyFingerprint)) {
            privateKeyFingerprint = encryptionService.encrypt(privateKeyFingerprint);
        }
        if (privateKeyPassword != null && !encryptionService.isEncrypted(privateKeyPassword)) {
            privateKeyPassword = encryptionService.encrypt(privateKeyPassword);
        }
    }

    /**
     * Each field is checked on its own, decrypting only non-null values that the service reports
     * as encrypted. A mix of plain and encrypted fields therefore ends fully plain.
     */
    @Override
    public void decryptCredentials(SecretEncryptionService encryptionService) {
        if (userId != null && encryptionService.isEncrypted(userId)) {
            userId = encryptionService.decrypt(userId);
        }
        if (privateKey != null && encryptionService.isEncrypted(privateKey)) {
            privateKey = encryptionService.decrypt(privateKey);
        }
        if (privateKeyFingerprint != null && encryptionService.isEncrypted(privateKeyFingerprint)) {
            privateKeyFingerprint = encryptionService.decrypt(privateKeyFingerprint);
        }
        if (privateKeyPassword != null && encryptionService.isEncrypted(privateKeyPassword)) {
            privateKeyPassword = encryptionService.decrypt(privateKeyPassword);
        }
    }
}
