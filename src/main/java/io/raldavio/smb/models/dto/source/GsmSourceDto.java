package io.raldavio.smb.models.dto.source;

/**
 * GCP Secret Manager source DTO; credentials is the service account key file's JSON.
 */
public class GsmSourceDto extends SourceDto {
    public String projectId;
    /**
     * Holds the whole key file, not a path to it.
     */
    public String credentials;
}
