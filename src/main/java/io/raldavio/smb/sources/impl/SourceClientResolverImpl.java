/*
 * Maps each SourceType to the one client instance Spring injects for it.
 * getConnectionHealthProvider returns the same object as getSourceClient, since each SourceClient
 * is also usable as a ConnectionHealthProvider. The clients themselves hold no per-type state
 * here, so the resolver only selects.
 */
package io.raldavio.smb.sources.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import io.raldavio.smb.models.domain.source.SourceType;
import io.raldavio.smb.sources.ConnectionHealthProvider;
import io.raldavio.smb.sources.SourceClient;
import io.raldavio.smb.sources.SourceClientResolver;

import org.apache.commons.lang.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Hands out the client of each source type.
 */
@BambooComponent("sourceClientResolver")
public class SourceClientResolverImpl implements SourceClientResolver {

    private final HcvSourceClient hcv;
    private final AkvSourceClient akv;
    private final AsmSourceClient asm;
    private final GsmSourceClient gsm;
    private final CacSourceClient cac;
    private final OcvSourceClient ocv;
    private final TssSourceClient tss;

    /**
     * All seven clients are required constructor arguments, so the resolver exists only once every
     * client bean does.
     */
    @Autowired
    public SourceClientResolverImpl(HcvSourceClient hcv, AkvSourceClient akv, AsmSourceClient asm, GsmSourceClient gsm,
                                    CacSourceClient cac, OcvSourceClient ocv, TssSourceClient tss) {
        this.hcv = hcv;
        this.akv = akv;
        this.asm = asm;
        this.gsm = gsm;
        this.cac = cac;
        this.ocv = ocv;
        this.tss = tss;
    }

    @Override
    public ConnectionHealthProvider getConnectionHealthProvider(SourceType type) {
        // Health checks and secret fetching for a type go through the same instance.
        return getSourceClient(type);
    }

    @Override
    public SourceClient getSourceClient(SourceType type) {
        switch (type) {
            case HASHICORP_VAULT: return hcv;
            case AZURE_KEYVAULT: return akv;
            case AWS_SECRETS_MANAGER: return asm;
            case GCP_SECRET_MANAGER: return gsm;
            case CYBERARK_CONJUR: return cac;
            case ORACLE_VAULT: return ocv;
            case THYCOTIC_SECRET_SERVER: return tss;
            // Any SourceType value without a case here throws NotImplementedException rather than
            // returning null, and a null type makes the switch throw NullPointerException.
            default: throw new NotImplementedException();
        }
    }
}
