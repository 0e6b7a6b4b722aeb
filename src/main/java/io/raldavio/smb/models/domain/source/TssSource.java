/*
 * A source that holds a server's root URL and secret path plus a username and password, all in
 * public fields. copyCredentials takes the two credentials from another instance of exactly this
 * class, encryptCredentials encrypts them in place, and decryptCredentials reverses that. Both
 * encryption methods skip null values and check isEncrypted first, so a second call leaves the
 * values unchanged.
 */
package io.raldavio.smb.models.domain.source;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;

import java.util.List;

/**
 * Source with Thycotic Secret Server details; username and password are the credentials.
 */
public class TssSource extends Source {
    public String rootUrl;
    public String secretPath;
    public String username;
    public String password;

    /**
     * Leaves every field at its default, null or false.
     */
    public TssSource() {
        super();
    }

    public TssSource(String id, String name, SourceType type, boolean isScopeGlobal, boolean isPlanDeploymentAllowed,
                     List<String> scopeKeys,
                     boolean isWebhookEnabled, String webhookUrl, WebhookTriggerType webhookTriggerType) {
        super(id, name, type, isScopeGlobal, isPlanDeploymentAllowed,
                scopeKeys,
                isWebhookEnabled, webhookUrl, webhookTriggerType);
    }

    public TssSource(String id, String name, SourceType type, boolean isScopeGlobal, boolean isPlanDeploymentAllowed,
                     List<String> scopeKeys,
                     boolean isWebhookEnabled, String webhookUrl, WebhookTriggerType webhookTriggerType,
                     String rootUrl, String secretPath, String username, String password) {
        // Sets the common fields through the shorter constructor, then the four server fields.
        this(id, name, type, isScopeGlobal, isPlanDeploymentAllowed,
                scopeKeys,
                isWebhookEnabled, webhookUrl, webhookTriggerType);

        this.rootUrl = rootUrl;
        this.secretPath = secretPath;
        this.username = username;
        this.password = password;
    }

    /**
     * Requires the exact class; only username and password are copied.
     */
    @Override
    public void copyCredentials(Source fromSource) {
        // The exact-class check rejects subclasses as well as other source types; a null argument
        // throws NullPointerException at getClass.
        if (fromSource.getClass() != TssSource.class) {
            throw new IllegalArgumentException();
        }

        // Root URL and secret path are not copied, so this source keeps its own.
        this.username = ((TssSource)fromSource).username;
        this.password = ((TssSource)fromSource).password;
    }

    @Override
    public void encryptCredentials(SecretEncryptionService encryptionService) {
        // The isEncrypted check keeps an already encrypted value from being encrypted a second
        // time.
        if (username != null && !encryptionService.isEncrypted(username)) {
            username = encryptionService.encrypt(username);
        }
        if (password != null && !encryptionService.isEncrypted(password)) {
            password = encryptionService.encrypt(password);
        }
    }

    @Override
    public void decryptCredentials(SecretEncryptionService encryptionService) {
        // Only values that isEncrypted reports as encrypted are decrypted; plain values stay as
        // they are.
        if (username != null && encryptionService.isEncrypted(username)) {
            username = encryptionService.decrypt(username);
        }
        if (password != null && encryptionService.isEncrypted(password)) {
            password = encryptionService.decrypt(password);
        }
    }
}
