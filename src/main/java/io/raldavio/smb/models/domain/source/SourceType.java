package io.raldavio.smb.models.domain.source;

import org.apache.commons.lang.NotImplementedException;

/**
 * Kinds of secret source; the short key is the stored form and toString gives the display name.
 */
public enum SourceType {
    HASHICORP_VAULT("hcv") {
        @Override
        public String toString() {
            return "HashiCorp Vault";
        }
    },
    AZURE_KEYVAULT("akv") {
        @Override
        public String toString() {
            return "Azure Key Vault";
        }
    },
    AWS_SECRETS_MANAGER("asm") {
        @Override
        public String toString() {
            return "AWS Secrets Manager";
        }
    },
    GCP_SECRET_MANAGER("gsm") {
        @Override
        public String toString() {
            return "GCP Secret Manager";
        }
    },
    CYBERARK_CONJUR("cac") {
        @Override
        public String toString() {
            return "CyberArk Conjur";
        }
    },
    ORACLE_VAULT("ocv") {
        @Override
        public String toString() {
            return "Oracle Cloud Vault";
        }
    },
    THYCOTIC_SECRET_SERVER("tss") {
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
     * Null and unknown keys both throw NotImplementedException; the match is exact and
     * case-sensitive.
     */
    public static SourceType fromKey(String key) {
        if (key == null) {
            throw new NotImplementedException();
        }

        switch (key) {
            case "hcv":
                return SourceType.HASHICORP_VAULT;
            case "akv":
                return SourceType.AZURE_KEYVAULT;
            case "asm":
                return SourceType.AWS_SECRETS_MANAGER;
            case "gsm":
                return SourceType.GCP_SECRET_MANAGER;
            case "cac":
                return SourceType.CYBERARK_CONJUR;
            case "ocv":
                return SourceType.ORACLE_VAULT;
            case "tss":
                return SourceType.THYCOTIC_SECRET_SERVER;
            default:
                throw new NotImplementedException();
        }

    }

}
