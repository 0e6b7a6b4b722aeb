/*
 * Reads secrets from OCI Vault through the OCI SDK. build configures either a VaultsClient or a
 * SecretsClient with the optional endpoint override, the timeout setting, no retries and the
 * source's API-key credentials. check lists at most one secret of the vault to prove access. open
 * hands the SdkSourceClient base a SecretsClient, which the base closes after fetch has read every
 * variable by name. isSecretError and reason let the base tell a per-secret failure, which marks
 * one variable, from a sign-in or connection failure, which marks every unresolved variable.
 */
package io.raldavio.smb.sources.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.google.common.base.Strings;
import com.oracle.bmc.ClientConfiguration;
import com.oracle.bmc.Region;
import com.oracle.bmc.auth.SimpleAuthenticationDetailsProvider;
import com.oracle.bmc.common.ClientBuilderBase;
import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.retrier.RetryConfiguration;
import com.oracle.bmc.secrets.SecretsClient;
import com.oracle.bmc.secrets.model.Base64SecretBundleContentDetails;
import com.oracle.bmc.secrets.requests.GetSecretBundleByNameRequest;
import com.oracle.bmc.vault.VaultsClient;
import com.oracle.bmc.vault.requests.ListSecretsRequest;

import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.source.OcvSource;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.services.SettingManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * OCI Vault on the OCI SDK, signed with the source's API key: secret `key` of the vault, the discriminator is a
 * version number. The system property io.raldavio.smb.ocv.endpoint points both OCI clients at another address.
 */
@BambooComponent("ocvSourceClient")
public class OcvSourceClient extends SdkSourceClient<SecretsClient> {

    @Autowired
    public OcvSourceClient(SettingManager settingManager) {
        super(settingManager);
    }

    @Override
    protected void check(Source source) {
        OcvSource ocv = (OcvSource) source;
        // check builds and closes its own VaultsClient, because listing secrets needs the vault
        // API rather than the secrets client that open returns.
        try (VaultsClient client = build(VaultsClient.builder(), ocv)) {
            // The result is discarded: only whether the call throws decides the health.
            client.listSecrets(ListSecretsRequest.builder()
                    .compartmentId(ocv.compartmentId).vaultId(ocv.vaultId).limit(1).build());
        }
    }

    @Override
    protected SecretsClient open(Source source) {
        return build(SecretsClient.builder(), (OcvSource) source);
    }

    @Override
    protected String fetch(SecretsClient client, Source source, SecretVariable variable) {
        GetSecretBundleByNameRequest.Builder request = GetSecretBundleByNameRequest.builder()
                .secretName(variable.getKey()).vaultId(((OcvSource) source).vaultId);
        // With no discriminator the request names no version number.
        if (!Strings.isNullOrEmpty(variable.getDiscriminator())) {
            try {
                // "3" becomes 3, while "v3" fails to parse and is rethrown as
                // IllegalArgumentException, which isSecretError treats as a per-secret error, so
                // only this variable fails.
                request.versionNumber(Long.valueOf(variable.getDiscriminator()));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Version is not a number: " + variable.getDiscriminator());
            }
        }
        // Content that is not a Base64SecretBundleContentDetails throws ClassCastException, which
        // isSecretError does not match, so the base marks every unresolved variable.
        Base64SecretBundleContentDetails content = (Base64SecretBundleContentDetails)
                client.getSecretBundleByName(request.build()).getSecretBundle().getSecretBundleContent();
        return new String(Base64.getDecoder().decode(content.getContent()), StandardCharsets.UTF_8);
    }

    @Override
    protected boolean isSecretError(Exception ex) {
        // A status above zero means the service answered. A 404, for example, fails only this
        // variable, whereas a 401 or a status of zero or less (no HTTP answer) counts as a sign-in
        // or connection error.
        return (ex instanceof BmcException && ((BmcException) ex).getStatusCode() > 0
                && ((BmcException) ex).getStatusCode() != 401) || ex instanceof IllegalArgumentException;
    }

    @Override
    protected String reason(Exception ex) {
        if (ex instanceof BmcException) {
            BmcException bmc = (BmcException) ex;
            // Without a status only the message is shown, otherwise it reads "<status> <service
            // code>: <message>".
            return bmc.getStatusCode() <= 0 ? bmc.getUnmodifiedMessage()
                    : String.format("%d %s: %s", bmc.getStatusCode(), bmc.getServiceCode(), bmc.getUnmodifiedMessage());
        }
        return ex.getMessage();
    }

    private <T> T build(ClientBuilderBase<?, T> builder, OcvSource ocv) {
        // The property is read on every build, so a change takes effect on the next client.
        String endpoint = System.getProperty("io.raldavio.smb.ocv.endpoint");
        if (!Strings.isNullOrEmpty(endpoint)) {
            builder.endpoint(endpoint);
        }
        // The same setting is used as both connect and read timeout, and with retries off a
        // failure surfaces on the first attempt.
        builder.configuration(ClientConfiguration.builder()
                .connectionTimeoutMillis(timeoutMillis()).readTimeoutMillis(timeoutMillis())
                .retryConfiguration(RetryConfiguration.NO_RETRY_CONFIGURATION).build());
        // The supplier opens a new stream over the PEM text each time it is asked, and an empty
        // password becomes null.
        return builder.build(SimpleAuthenticationDetailsProvider.builder()
                        .tenantId(ocv.tenancyId).userId(ocv.userId).fingerprint(ocv.privateKeyFingerprint)
                        .privateKeySupplier(() -> new ByteArrayInputStream(ocv.privateKey.getBytes(StandardCharsets.UTF_8)))
                        .passPhrase(Strings.emptyToNull(ocv.privateKeyPassword))
                        .region(Region.fromRegionId(ocv.regionId))
                        .build());
    }
}
