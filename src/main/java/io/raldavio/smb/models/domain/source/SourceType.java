/*
 * Enumerates the supported secret source kinds, tying each to a key constant and giving it a
 * display name through its toString override. getKey gives the key to store, and fromKey maps a
 * stored key back to its constant. The two round-trip for every constant, because each switch case
 * returns the constant built from that same key.
 */
package io.raldavio.smb.models.domain.source;

import io.raldavio.smb.Constants;

import org.apache.commons.lang.NotImplementedException;

public enum SourceType {
    /**
     * toString returns a readable display name, not the enum name or the key, so a stable
     * identifier has to come from getKey or name().
     */
    HASHICORP_VAULT(Constants.SOURCE_TYPE_HCV) {
        @Override
        public String toString() {
            return "HashiCorp Vault";
        }
    },
    AZURE_KEYVAULT(Constants.SOURCE_TYPE_AKV) {
        @Override
        public String toString() {
            return "Azure Key Vault";
        }
    },
    AWS_SECRETS_MANAGER(Constants.SOURCE_TYPE_ASM) {
        @Override
        public String toString() {
            return "AWS Secrets Manager";
        }
    },
    GCP_SECRET_MANAGER(Constants.SOURCE_TYPE_GSM) {
        @Override
        public String toString() {
            return "GCP Secret Manager";
        }
    },
    CYBERARK_CONJUR(Constants.SOURCE_TYPE_CAC) {
        @Override
        public String toString() {
            return "CyberArk Conjur";
        }
    },
    ORACLE_VAULT(Constants.SOURCE_TYPE_OCV) {
        @Override
        public String toString() {
            return "Oracle Cloud Vault";
        }
    },
    THYCOTIC_SECRET_SERVER(Constants.SOURCE_TYPE_TSS) {
        @Override
        public String toString() {
            return "Thycotic Secret Server";
        }
    }
    ;


    private final String key;

    SourceType(String key) {
        this.key = key;
    }

    public String getKey() { return key; }

    /**
     * Null is checked first so that it throws NotImplementedException rather than the
     * NullPointerException a string switch would raise. Unknown keys throw the same
     * NotImplementedException.
     */
    public static SourceType fromKey(String key) {
        if (key == null) {
            throw new NotImplementedException();
        }

        switch (key) {
            case Constants.SOURCE_TYPE_HCV:
                return SourceType.HASHICORP_VAULT;
            case Constants.SOURCE_TYPE_AKV:
                return SourceType.AZURE_KEYVAULT;
            case Constants.SOURCE_TYPE_ASM:
                return SourceType.AWS_SECRETS_MANAGER;
            case Constants.SOURCE_TYPE_GSM:
                return SourceType.GCP_SECRET_MANAGER;
            case Constants.SOURCE_TYPE_CAC:
                return SourceType.CYBERARK_CONJUR;
            case Constants.SOURCE_TYPE_OCV:
                return SourceType.ORACLE_VAULT;
            case Constants.SOURCE_TYPE_TSS:
                return SourceType.THYCOTIC_SECRET_SERVER;
            default:
                throw new NotImplementedException();
        }

    }

}
