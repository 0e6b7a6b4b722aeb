/*
 * Configuration of one secret source with a project id and a single credentials string. The
 * credentials string is the only field that the copy, encrypt and decrypt overrides act on. The
 * project id stays as constructed.
 */
package io.raldavio.smb.models.domain.source;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;

import java.util.List;

public class GsmSource extends Source {
    public String projectId;
    public String credentials;


    public GsmSource() {
        super();
    }

    public GsmSource(String id, String name, SourceType type, boolean isScopeGlobal, boolean isPlanDeploymentAllowed,
                     List<String> scopeKeys,
                     boolean isWebhookEnabled, String webhookUrl, WebhookTriggerType webhookTriggerType) {
        super(id, name, type, isScopeGlobal, isPlanDeploymentAllowed,
                scopeKeys,
                isWebhookEnabled, webhookUrl, webhookTriggerType);
    }

    public GsmSource(String id, String name, SourceType type, boolean isScopeGlobal, boolean isPlanDeploymentAllowed,
                     List<String> scopeKeys,
                     boolean isWebhookEnabled, String webhookUrl, WebhookTriggerType webhookTriggerType,
                     String projectId, String credentials) {
        this(id, name, type, isScopeGlobal, isPlanDeploymentAllowed,
                scopeKeys,
                isWebhookEnabled, webhookUrl, webhookTriggerType);

        this.projectId = projectId;
        this.credentials = credentials;
    }


    /**
     * Accepts only an argument whose runtime class is exactly GsmSource. Keeps this object's
     * project id and replaces its credentials, with null if the other source holds none.
     */
    @Override
    public void copyCredentials(Source fromSource) {
        if (fromSource.getClass() != GsmSource.class) {
            throw new IllegalArgumentException();
        }

        this.credentials = ((GsmSource)fromSource).credentials;
    }

    /**
     * Skips a null value and a value the service already reports as encrypted, so a second call
     * changes nothing.
     */
    @Override
    public void encryptCredentials(SecretEncryptionService encryptionService) {
        if (credentials != null && !encryptionService.isEncrypted(credentials)) {
            credentials = encryptionService.encrypt(credentials);
        }
    }

    /**
     * Decrypts only when the service reports the value as encrypted, so plain text is kept as is.
     */
    @Override
    public void decryptCredentials(SecretEncryptionService encryptionService) {
        if (credentials != null && encryptionService.isEncrypted(credentials)) {
            credentials = encryptionService.decrypt(credentials);
        }
    }

}
