/*
 * Configuration of one secret source with a root URL, namespace, auth path, engine type and path,
 * secret path, and a role id and secret id pair. The long constructor stores the HashiEngineType
 * as its key string, so engineType holds text rather than the enum. The role id and secret id are
 * the only fields that the copy, encrypt and decrypt overrides act on.
 */
package io.raldavio.smb.models.domain.source;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;

import io.raldavio.smb.models.external.hashicorp.HashiEngineType;

import java.util.List;

public class HcvSource extends Source {
    public String rootUrl;
    public String namespace;
    public String authPath;
    public String engineType;   // HashiEngineType
    public String enginePath;
    public String secretPath;
    public String roleId;
    public String secretId;

    public HcvSource() {
        super();
    }

    public HcvSource(String id, String name, SourceType type, boolean isScopeGlobal, boolean isPlanDeploymentAllowed,
                     List<String> scopeKeys,
                     boolean isWebhookEnabled, String webhookUrl, WebhookTriggerType webhookTriggerType) {
        super(id, name, type, isScopeGlobal, isPlanDeploymentAllowed,
                scopeKeys,
                isWebhookEnabled, webhookUrl, webhookTriggerType);
    }

    public HcvSource(String id, String name, SourceType type, boolean isScopeGlobal, boolean isPlanDeploymentAllowed,
                     List<String> scopeKeys,
                     boolean isWebhookEnabled, String webhookUrl, WebhookTriggerType webhookTriggerType,
                     String rootUrl, String namespace, String authPath, HashiEngineType engineType, String enginePath,
                     String secretPath, String roleId, String secretId) {
        this(id, name, type, isScopeGlobal, isPlanDeploymentAllowed,
                scopeKeys,
                isWebhookEnabled, webhookUrl, webhookTriggerType);

        this.rootUrl = rootUrl;
        this.namespace = namespace;
        this.authPath = authPath;
        // engineType must be non-null because its key is read here, while the other arguments may
        // be null.
        this.engineType = engineType.getKey();
        this.enginePath = enginePath;
        this.secretPath = secretPath;
        this.roleId = roleId;
        this.secretId = secretId;
    }

    /**
     * Accepts only an argument whose runtime class is exactly HcvSource. Copies the role id and
     * secret id together and leaves the URL, namespace, paths and engine settings of this object
     * untouched.
     */
    @Override
    public void copyCredentials(Source fromSource) {
        if (fromSource.getClass() != HcvSource.class) {
            throw new IllegalArgumentException();
        }

        this.roleId = ((HcvSource)fromSource).roleId;
        this.secretId = ((HcvSource)fromSource).secretId;
    }

    /**
     * Each field is passed to encrypt only when it is non-null and not already reported as
     * encrypted, which makes repeated calls harmless.
     */
    @Override
    public void encryptCredentials(SecretEncryptionService encryptionService) {
        if (roleId != null && !encryptionService.isEncrypted(roleId)) {
            this.roleId = encryptionService.encrypt(roleId);
        }
        if (secretId != null && !encryptionService.isEncrypted(secretId)) {
            this.secretId = encryptionService.encrypt(secretId);
        }
    }

    /**
     * Each field is decrypted only when it is non-null and reported as encrypted, so plain values
     * are kept.
     */
    @Override
    public void decryptCredentials(SecretEncryptionService encryptionService) {
        if (roleId != null && encryptionService.isEncrypted(roleId)) {
            this.roleId = encryptionService.decrypt(roleId);
        }
        if (secretId != null && encryptionService.isEncrypted(secretId)) {
            this.secretId = encryptionService.decrypt(secretId);
        }
    }
}
