/*
 * Holds the fields of a GCP service account key file as Gson reads them; each SerializedName maps
 * a snake_case JSON key onto its camelCase field, so renaming a field does not change which JSON
 * key fills it.
 */
package io.raldavio.smb.models.external.google;

import com.google.gson.annotations.SerializedName;

/**
 * The content of a GCP service account key file.
 */
public class GcpServiceAccountKey {
    /**
     * Has no annotation, so Gson matches it by the field name itself.
     */
    public String type;

    @SerializedName("project_id")
    public String projectId;

    @SerializedName("private_key_id")
    public String privateKeyId;

    @SerializedName("private_key")
    public String privateKey;

    @SerializedName("client_email")
    public String clientEmail;

    @SerializedName("client_id")
    public String clientId;

    @SerializedName("auth_uri")
    public String authUri;

    @SerializedName("token_uri")
    public String tokenUri;

    @SerializedName("auth_provider_x509_cert_url")
    public String authProviderX509CertUrl;

    @SerializedName("client_x509_cert_url")
    public String clientX509CertUrl;
}
