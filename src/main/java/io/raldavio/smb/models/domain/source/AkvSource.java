/*
 * Configuration of one secret source with tenant and vault fields plus a client id and client
 * secret. Only the client id and secret are touched by the copy, encrypt and decrypt overrides.
 * The short constructor fills just the common Source fields, and the long one adds the four
 * specific fields.
 */
package io.raldavio.smb.models.domain.source;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;

import java.util.List;

public class AkvSource extends Source {
    public String tenantId;
    public String vault;
    public String clientId;
    public String clientSecret;


    public AkvSource() {
        super();
    }

    public AkvSource(String id, String name, SourceType type, boolean isScopeGlobal, boolean isPlanDeploymentAllowed,
                     List<String> scopeKeys,
                     boolean isWebhookEnabled, String webhookUrl, WebhookTriggerType webhookTriggerType) {
        super(id, name, type, isScopeGlobal, isPlanDeploymentAllowed,
                scopeKeys,
                isWebhookEnabled, webhookUrl, webhookTriggerType);
    }

    public AkvSource(String id, String name, SourceType type, boolean isScopeGlobal, boolean isPlanDeploymentAllowed,
                     List<String> scopeKeys,
                     boolean isWebhookEnabled, String webhookUrl, WebhookTriggerType webhookTriggerType,
                     String tenantId, String vault, String clientId, String clientSecret) {
        this(id, name, type, isScopeGlobal, isPlanDeploymentAllowed,
                scopeKeys,
                isWebhookEnabled, webhookUrl, webhookTriggerType);

        this.tenantId = tenantId;
        this.vault = vault;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }


    /**
     * Accepts only an argument whose runtime class is exactly AkvSource, so subclasses are
     * rejected too. Copies the client id and secret as they are, whether encrypted or not, and
     * keeps this object's tenant and vault.
     */
    @Override
    public void copyCredentials(Source fromSource) {
        if (fromSource.getClass() != AkvSource.class) {
            throw new IllegalArgumentException();
        }

        this.clientId = ((AkvSource)fromSource).clientId;
        this.clientSecret = ((AkvSource)fromSource).clientSecret;
    }

    /**
     * Each field is encrypted only when it is non-null and the service does not already report it
     * as encrypted. Repeated calls therefore leave already-encrypted values unchanged.
     */
    @Override
    public void encryptCredentials(SecretEncryptionService encryptionService) {
        if (clientId != null && !encryptionService.isEncrypted(clientId)) {
            clientId = encryptionService.encrypt(clientId);
        }
        if (clientSecret != null && !encryptionService.isEncrypted(clientSecret)) {
            clientSecret = encryptionService.encrypt(clientSecret);
        }
    }

    /**
     * Only non-null values that the service reports as encrypted are decrypted, so plain values
     * pass through unchanged.
     */
    @Override
    public void decryptCredentials(SecretEncryptionService encryptionService) {
        if (clientId != null && encryptionService.isEncrypted(clientId)) {
            clientId = encryptionService.decrypt(clientId);
        }
        if (clientSecret != null && encryptionService.isEncrypted(clientSecret)) {
            clientSecret = encryptionService.decrypt(clientSecret);
        }
    }
}
