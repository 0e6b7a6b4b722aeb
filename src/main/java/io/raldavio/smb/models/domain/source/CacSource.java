/*
 * Configuration of one secret source reached at a root URL, with an account and a secret path, and
 * authenticated by a login and an API key. The login and API key are the only fields that the
 * copy, encrypt and decrypt overrides change. The URL, account and path keep whatever the
 * constructor or a direct field write set.
 */
package io.raldavio.smb.models.domain.source;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;

import java.util.List;

public class CacSource extends Source {
    public String rootUrl;
    public String account;
    public String secretPath;
    public String login;
    public String apiKey;

    public CacSource() {
        super();
    }

    public CacSource(String id, String name, SourceType type, boolean isScopeGlobal, boolean isPlanDeploymentAllowed,
                     List<String> scopeKeys,
                     boolean isWebhookEnabled, String webhookUrl, WebhookTriggerType webhookTriggerType) {
        super(id, name, type, isScopeGlobal, isPlanDeploymentAllowed,
                scopeKeys,
                isWebhookEnabled, webhookUrl, webhookTriggerType);
    }

    /**
     * Fills the common Source fields through the shorter constructor first, then stores the
     * specific fields without validation, so null values are kept.
     */
    public CacSource(String id, String name, SourceType type, boolean isScopeGlobal, boolean isPlanDeploymentAllowed,
                     List<String> scopeKeys,
                     boolean isWebhookEnabled, String webhookUrl, WebhookTriggerType webhookTriggerType,
                     String rootUrl, String account, String secretPath, String login, String apiKey) {
        this(id, name, type, isScopeGlobal, isPlanDeploymentAllowed,
                scopeKeys,
                isWebhookEnabled, webhookUrl, webhookTriggerType);

        this.rootUrl = rootUrl;
        this.account = account;
        this.secretPath = secretPath;
        this.login = login;
        this.apiKey = apiKey;
    }

    /**
     * Needs an argument whose runtime class is exactly CacSource, otherwise it throws
     * IllegalArgumentException. Copies the login and API key references as they are, whether
     * encrypted or not.
     */
    @Override
    public void copyCredentials(Source fromSource) {
        if (fromSource.getClass() != CacSource.class) {
            throw new IllegalArgumentException();
        }

        this.login = ((CacSource)fromSource).login;
        this.apiKey = ((CacSource)fromSource).apiKey;
    }

    /**
     * Skips null fields and fields the service already reports as encrypted, so a second call
     * changes nothing.
     */
    @Override
    public void encryptCredentials(SecretEncryptionService encryptionService) {
        if (login != null && !encryptionService.isEncrypted(login)) {
            login = encryptionService.encrypt(login);
        }
        if (apiKey != null && !encryptionService.isEncrypted(apiKey)) {
            apiKey = encryptionService.encrypt(apiKey);
        }
    }

    /**
     * Only fields the service reports as encrypted are decrypted, and null or plain values stay as
     * they are.
     */
    @Override
    public void decryptCredentials(SecretEncryptionService encryptionService) {
        if (login != null && encryptionService.isEncrypted(login)) {
            login = encryptionService.decrypt(login);
        }
        if (apiKey != null && encryptionService.isEncrypted(apiKey)) {
            apiKey = encryptionService.decrypt(apiKey);
        }
    }

}
