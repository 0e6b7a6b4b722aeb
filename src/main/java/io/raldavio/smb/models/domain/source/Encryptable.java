/*
 * Contract for copying credential fields from another source and converting them to and from
 * encrypted form through a SecretEncryptionService.
 */
package io.raldavio.smb.models.domain.source;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;

public interface Encryptable {
    void copyCredentials(Source fromSource);
    void encryptCredentials(SecretEncryptionService encryptionService);
    void decryptCredentials(SecretEncryptionService encryptionService);
}
