/*
 * Reads AWS Secrets Manager secrets through the AWS SDK on top of SdkSourceClient. open builds a
 * new client per use with one timeout, from timeoutMillis, for connecting, socket reads and the
 * whole API call. check lists one secret and closes the client. fetch reads a secret string and,
 * when a discriminator is given, returns just that JSON field. isSecretError and reason tell the
 * base class which exceptions belong to a single secret and what text to report.
 */
package io.raldavio.smb.sources.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.source.AsmSource;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.external.aws.AwsCredentialType;
import io.raldavio.smb.services.SettingManager;
import io.raldavio.smb.utils.Utils;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.http.apache5.Apache5HttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

/**
 * AWS Secrets Manager on the AWS SDK: SecretId `secretPath/key`, the discriminator names a field of a JSON secret.
 * The SDK's system property aws.endpointUrlSecretsManager points it at another address.
 */
@BambooComponent("asmSourceClient")
public class AsmSourceClient extends SdkSourceClient<SecretsManagerClient> {

    @Autowired
    public AsmSourceClient(SettingManager settingManager) {
        super(settingManager);
    }

    @Override
    protected void check(Source source) {
        // try-with-resources closes the client, and with it the HTTP client built for it, after
        // the check.
        try (SecretsManagerClient client = open(source)) {
            client.listSecrets(request -> request.maxResults(1));
        }
    }

    @Override
    protected SecretsManagerClient open(Source source) {
        AsmSource asm = (AsmSource) source;
        // One duration serves as connection, socket and total API call timeout.
        Duration timeout = Duration.ofMillis(timeoutMillis());
        // the HTTP client is named, not looked up: the service loader does not see the plugin's classes
        return SecretsManagerClient.builder()
                .httpClientBuilder(Apache5HttpClient.builder().connectionTimeout(timeout).socketTimeout(timeout))
                .region(Region.of(asm.region))
                .credentialsProvider(AwsCredentialType.IMPLICIT.getKey().equals(asm.credentialType)
                        ? DefaultCredentialsProvider.builder().build()
                        : StaticCredentialsProvider.create(AwsBasicCredentials.create(asm.accessKeyId, asm.secretAccessKey)))
                .overrideConfiguration(config -> config.apiCallTimeout(timeout))
                .build();
    }

    @Override
    protected String fetch(SecretsManagerClient client, Source source, SecretVariable variable) {
        // With secret path "app" and key "db", the SecretId is "app/db".
        String secretId = Utils.joinPaths(((AsmSource) source).secretPath, variable.getKey());
        // A secret stored only as binary has no string. With no field it returns null; with a
        // field, the null fails to parse below and is reported as not a JSON object.
        String secret = client.getSecretValue(request -> request.secretId(secretId)).secretString();
        String field = variable.getDiscriminator();
        if (Strings.isNullOrEmpty(field)) {
            return secret;
        }
        JsonElement value;
        try {
            // Both a parse failure and a non-object JSON throw RuntimeExceptions. They are turned
            // into an IllegalArgumentException, which isSecretError counts as a per-secret error.
            JsonObject fields = JsonParser.parseString(secret).getAsJsonObject();
            value = fields.get(field);
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException(String.format("Secret %s is not a JSON object", secretId));
        }
        // A missing field and an explicit JSON null are both errors.
        if (value == null || value.isJsonNull()) {
            throw new IllegalArgumentException(String.format("No field %s in secret %s", field, secretId));
        }
        // For {"port":5432,"opts":{"a":1}}, field port gives "5432" without quotes, and opts gives
        // the JSON text {"a":1}.
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    @Override
    protected boolean isSecretError(Exception ex) {
        // Service errors and the field errors above count as per-secret errors. Anything else,
        // such as an SdkClientException from a network failure, answers false.
        return ex instanceof AwsServiceException || ex instanceof IllegalArgumentException;
    }

    @Override
    protected String reason(Exception ex) {
        // The service's own error message is preferred when it has one; otherwise the exception
        // message is used.
        if (ex instanceof AwsServiceException && ((AwsServiceException) ex).awsErrorDetails().errorMessage() != null) {
            return ((AwsServiceException) ex).awsErrorDetails().errorMessage();
        }
        return ex.getMessage();
    }
}
