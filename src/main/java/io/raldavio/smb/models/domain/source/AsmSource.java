/*
 * Configuration of one secret source with a region, secret path, credential type and an access key
 * pair. The long constructor turns the Region and AwsCredentialType objects into their string ids,
 * so every stored field is plain text. Only the access key id and the secret access key take part
 * in copying, encryption and decryption, and the other fields are never changed by those
 * overrides.
 */
package io.raldavio.smb.models.domain.source;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;

import io.raldavio.smb.models.external.aws.AwsCredentialType;

import java.util.List;

import software.amazon.awssdk.regions.Region;

public class AsmSource extends Source {
    public String region;
    public String secretPath;
    public String credentialType;
    public String accessKeyId;
    public String secretAccessKey;


    public AsmSource() {
        super();
    }

    public AsmSource(String id, String name, SourceType type, boolean isScopeGlobal, boolean isPlanDeploymentAllowed,
                     List<String> scopeKeys,
                     boolean isWebhookEnabled, String webhookUrl, WebhookTriggerType webhookTriggerType) {
        super(id, name, type, isScopeGlobal, isPlanDeploymentAllowed,
                scopeKeys,
                isWebhookEnabled, webhookUrl, webhookTriggerType);
    }

    public AsmSource(String id, String name, SourceType type, boolean isScopeGlobal, boolean isPlanDeploymentAllowed,
                     List<String> scopeKeys,
                     boolean isWebhookEnabled, String webhookUrl, WebhookTriggerType webhookTriggerType,
                     Region region, String secretPath, AwsCredentialType credentialType, String accessKeyId, String secretAccessKey) {
        this(id, name, type, isScopeGlobal, isPlanDeploymentAllowed,
                scopeKeys,
                isWebhookEnabled, webhookUrl, webhookTriggerType);

        // region and credentialType must be non-null here, because their id and key are read
        // directly. The remaining arguments are stored unchecked.
        this.region = region.id();
        this.secretPath = secretPath;
        this.credentialType = credentialType.getKey();
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
    }


    /**
     * Rejects any argument whose runtime class is not exactly AsmSource. A null argument throws
     * NullPointerException from getClass before the check can reject it.
     */
    @Override
    public void copyCredentials(Source fromSource) {
        if (fromSource.getClass() != AsmSource.class) {
            throw new IllegalArgumentException();
        }

        this.accessKeyId = ((AsmSource)fromSource).accessKeyId;
        this.secretAccessKey = ((AsmSource)fromSource).secretAccessKey;
    }

    /**
     * Guarded per field: null stays null and values the service already reports as encrypted are
     * left alone, so only plain values are passed to encrypt.
     */
    @Override
    public void encryptCredentials(SecretEncryptionService encryptionService) {
        if (accessKeyId != null && !encryptionService.isEncrypted(accessKeyId)) {
            this.accessKeyId = encryptionService.encrypt(accessKeyId);
        }
        if (secretAccessKey != null && !encryptionService.isEncrypted(secretAccessKey)) {
            this.secretAccessKey = encryptionService.encrypt(secretAccessKey);
        }
    }

    /**
     * Guarded per field, so a value the service does not report as encrypted is kept as it is
     * rather than passed to decrypt.
     */
    @Override
    public void decryptCredentials(SecretEncryptionService encryptionService) {
        if (accessKeyId != null && encryptionService.isEncrypted(accessKeyId)) {
            this.accessKeyId = encryptionService.decrypt(accessKeyId);
        }
        if (secretAccessKey != null && encryptionService.isEncrypted(secretAccessKey)) {
            this.secretAccessKey = encryptionService.decrypt(secretAccessKey);
        }
    }

}
