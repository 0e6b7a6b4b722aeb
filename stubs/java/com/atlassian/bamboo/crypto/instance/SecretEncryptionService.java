// Stand-in for the Bamboo API type SecretEncryptionService: only the members used.
package com.atlassian.bamboo.crypto.instance;

public interface SecretEncryptionService {
    String encrypt(String secret);

    String decrypt(String encryptedSecret);

    boolean isEncrypted(String string);
}
