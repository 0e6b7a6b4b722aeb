package io.raldavio.smb.sources.impl;

import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.services.SettingManager;
import io.raldavio.smb.sources.SourceClient;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base of the clients on a store's own SDK: one SDK client per call, closed after; a store error never throws.
 */
abstract class SdkSourceClient<C extends AutoCloseable> implements SourceClient {
    private static final Logger logger = Logger.getLogger(SdkSourceClient.class);

    protected final SettingManager settingManager;

    protected SdkSourceClient(SettingManager settingManager) {
        this.settingManager = settingManager;
    }

    /** Throws the store's error unless it accepts the credentials and reaches the source's vault. */
    protected abstract void check(Source source) throws Exception;

    /** The SDK client of the source, signed in with its credentials. */
    protected abstract C open(Source source) throws Exception;

    /** The variable's secret value; throws the store's error otherwise. */
    protected abstract String fetch(C client, Source source, SecretVariable variable) throws Exception;

    /** True when the store answered and the error concerns this one secret, not the sign-in or the connection. */
    protected abstract boolean isSecretError(Exception ex);

    /** The store's error text. */
    protected abstract String reason(Exception ex);

    @Override
    public ConnectionHealth getConnectionHealth(Source source) {
        try {
            check(source);
            return new ConnectionHealth(true, null);
        } catch (Exception ex) {
            // Any exception, runtime ones included, becomes an unhealthy result with the store's
            // text.
            return new ConnectionHealth(false, reason(ex));
        }
    }

    @Override
    public void fetchSecrets(Source source, Set<SecretVariable> secretVariables) {
        // If open fails, the outer catch puts every variable in error.
        try (C client = open(source)) {
            for (SecretVariable variable : secretVariables) {
                try {
                    variable.setResolved(fetch(client, source, variable));
                } catch (Exception ex) {
                    if (!isSecretError(ex)) {
                        // A sign-in or connection error ends the loop. The outer catch then fails
                        // this variable and all later ones, while earlier results stay.
                        throw ex;
                    }
                    variable.setError(reason(ex));
                }
            }
        } catch (Exception ex) {
            String reason = reason(ex);
            logger.warn(String.format("Source %s: %s", source.name, reason));
            for (SecretVariable variable : secretVariables) {
                // Variables already resolved keep their values.
                if (!variable.isResolved()) {
                    variable.setError(reason);
                }
            }
        }
    }

    /** The connection timeout setting in milliseconds. */
    protected int timeoutMillis() {
        // E.g. a setting of 10 s gives 10000 ms, used for both the connect and the read timeout.
        return settingManager.connectionTimeoutInSec() * 1000;
    }
}
