/*
 * Models one secret reference written as %source:key% or %source:key:discriminator%, and tracks
 * whether it has been resolved, keeping the fetched value or an error message. New instances start
 * UNRESOLVED, and setResolved and setError switch the state to RESOLVED or ERROR, each returning
 * the same object so calls can be chained. Equality and hashing come only from the rebuilt raw
 * text, so status, secret and error never affect them.
 */
package io.raldavio.smb.models.domain.secret;

import com.google.common.base.Strings;

import io.raldavio.smb.Constants;

public class SecretVariable {
    private static final String DELIMITER = "%";
    private static final String VAR_DELIMITER = ":";

    private String source;
    private String key;
    private String discriminator;
    private String secret;
    private SecretStatus status;
    private String error;


    public SecretVariable() {
    }

    public SecretVariable(String source, String key) {
        this(source, key, null);
    }

    public SecretVariable(String source, String key, String discriminator) {
        this.source = source;
        this.key = key;
        this.discriminator = discriminator;
        this.status = SecretStatus.UNRESOLVED;
    }


    public String getSource() {
        return source;
    }

    public String getKey() {
        return key;
    }

    public String getDiscriminator() { return discriminator; }

    /**
     * Splits the key using Constants.PATH_DELIMITER as a regular expression, as String.split does.
     * A null or empty key yields an empty array rather than an array holding one empty part.
     */
    public String[] getKeyParts() {
        if (key == null || key.isEmpty()) {
            return new String[0];
        } else {
            return key.split(Constants.PATH_DELIMITER);
        }
    }

    /**
     * Rejoins every part except the last with the path delimiter, so parts [a, b, c] give a and b
     * joined. Keys with zero or one part give an empty string.
     */
    public String getKeyStem() {
        String[] parts = getKeyParts();
        if (parts.length <= 1) {
            return "";
        } else {
            String[] stemParts = new String[parts.length - 1];
            System.arraycopy(parts, 0, stemParts, 0, stemParts.length);
            return String.join(Constants.PATH_DELIMITER, stemParts);
        }
    }

    /**
     * With zero or one part the key is returned as is, so a null key returns null and an empty key
     * returns an empty string.
     */
    public String getKeyLeaf() {
        String[] parts = getKeyParts();
        if (parts.length <= 1) {
            return getKey();
        } else {
            return parts[parts.length - 1];
        }
    }

    /**
     * A null or empty discriminator drops the third segment. For example, source "vault" and key
     * "db" give %vault:db%, and adding discriminator "pw" gives %vault:db:pw%. A null source or
     * key is formatted as the text null.
     */
    public String getRaw() {
        if (Strings.isNullOrEmpty(discriminator)) {
            return String.format("%s%s%s%s%s", DELIMITER, source,
                    VAR_DELIMITER, key, DELIMITER);
        }
        return String.format("%s%s%s%s%s%s%s", DELIMITER, source,
                VAR_DELIMITER, key, VAR_DELIMITER, discriminator, DELIMITER);
    }

    public String getSecret() {
        return secret;
    }

    public SecretStatus getStatus() {
        return status;
    }

    public boolean isResolved() {
        return status == SecretStatus.RESOLVED;
    }

    public SecretVariable setResolved(String secret) {
        this.status = SecretStatus.RESOLVED;
        this.secret = secret;

        return this;
    }

    public SecretVariable setError(String error) {
        this.status = SecretStatus.ERROR;
        this.error = error;

        return this;
    }

    public String getError() {
        return error;
    }


    /**
     * Requires the exact class, so subclasses never compare equal. Two objects for the same
     * reference compare equal even when one is resolved and the other is not, and hashCode uses
     * the same raw text to stay consistent with this.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }

        SecretVariable sv = (SecretVariable) obj;
        return this.getRaw().equals(sv.getRaw());
    }

    @Override
    public int hashCode() {
        return getRaw().hashCode();
    }

    @Override
    public String toString() {
        return String.format("%s [%s]", getRaw(), status);
    }
}
