// Stand-in for Bamboo's SecretEncryptionService: AES-GCM with a key made at start.
package stubs.host;

import com.atlassian.bamboo.crypto.instance.SecretEncryptionService;
import com.google.common.primitives.Bytes;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Output is PREFIX + base64(iv + ciphertext); isEncrypted knows it by the prefix. */
public class HostEncryption implements SecretEncryptionService {
    static final String PREFIX = "BAMSCRT@0@0@";
    private final SecureRandom random = new SecureRandom();
    private final SecretKey key;

    HostEncryption() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        // The key lives only in memory, so values encrypted before a restart cannot be decrypted
        // afterwards, whereas Bamboo keeps its instance key across restarts.
        key = generator.generateKey();
    }

    public String encrypt(String secret) {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        return PREFIX + Base64.getEncoder().encodeToString(
                Bytes.concat(iv, cipher(Cipher.ENCRYPT_MODE, iv, secret.getBytes(StandardCharsets.UTF_8))));
    }

    /** Throws IllegalArgumentException for a string this service did not encrypt. */
    public String decrypt(String encryptedSecret) {
        if (!isEncrypted(encryptedSecret)) {
            throw new IllegalArgumentException("Not an encrypted secret");
        }
        byte[] all = Base64.getDecoder().decode(encryptedSecret.substring(PREFIX.length()));
        return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(all, 12), Arrays.copyOfRange(all, 12, all.length)),
                StandardCharsets.UTF_8);
    }

    public boolean isEncrypted(String string) {
        return string != null && string.startsWith(PREFIX);
    }

    private byte[] cipher(int mode, byte[] iv, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key, new GCMParameterSpec(128, iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Cannot encrypt or decrypt", ex);
        }
    }
}
