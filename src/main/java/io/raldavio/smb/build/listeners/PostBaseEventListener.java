/*
 * Posts webhook notifications, one request per secret source, about secrets used in a build or
 * deployment. triggerWebhooks groups the used secret keys by source name and looks each source up
 * in the repository. It skips sources that are missing or not authorized for the parent and child
 * keys. When the license is valid and the source's webhook settings match the subclass's context
 * type, it prefixes the keys with the source's secret path, builds a payload, serializes it and
 * posts it as JSON to the source's webhook URL. A serialization failure skips only that source,
 * and a failed response is only logged.
 */
package io.raldavio.smb.build.listeners;

import com.atlassian.event.api.EventPublisher;
import com.google.common.base.Strings;

import io.raldavio.smb.LicenseChecker;
import io.raldavio.smb.models.domain.secret.SecretVariable;
import io.raldavio.smb.models.domain.source.AsmSource;
import io.raldavio.smb.models.domain.source.CacSource;
import io.raldavio.smb.models.domain.source.HcvSource;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.domain.source.SourceType;
import io.raldavio.smb.models.domain.source.WebhookTriggerType;
import io.raldavio.smb.models.dto.webhook.WebhookContextDto;
import io.raldavio.smb.models.dto.webhook.WebhookContextType;
import io.raldavio.smb.models.dto.webhook.WebhookPayloadDto;
import io.raldavio.smb.models.dto.webhook.WebhookSourceDto;
import io.raldavio.smb.models.external.RestResponse;
import io.raldavio.smb.repositories.SourceRepository;
import io.raldavio.smb.services.RestClient;
import io.raldavio.smb.services.ScopeManager;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.services.TimeKeeper;
import io.raldavio.smb.utils.Utils;
import io.raldavio.smb.utils.exceptions.SerializationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

/**
 * Subclasses fix the context type. That type decides both the trigger-type match and the type key
 * written into the payload.
 */
public abstract class PostBaseEventListener extends BaseEventListener {

    private static final Logger logger = Logger.getLogger(PostBaseEventListener.class);
    private final TimeKeeper timeKeeper;
    private final SourceRepository sourceRepository;
    private final ScopeManager scopeManager;
    private final RestClient restClient;
    private final Serializer serializer;
    private final LicenseChecker licenseChecker;

    protected PostBaseEventListener(EventPublisher eventPublisher,
                                    TimeKeeper timeKeeper,
                                    SourceRepository sourceRepository,
                                    ScopeManager scopeManager,
                                    RestClient restClient,
                                    Serializer serializer,
                                    LicenseChecker licenseChecker) {
        super(eventPublisher);
        this.timeKeeper = timeKeeper;
        this.sourceRepository = sourceRepository;
        this.scopeManager = scopeManager;
        this.restClient = restClient;
        this.serializer = serializer;
        this.licenseChecker = licenseChecker;
    }

    /**
     * Every parameter other than secretVariables is copied unchanged into the payload's context
     * block. An empty set of secret variables produces no groups and so sends no requests.
     */
    protected void triggerWebhooks(Set<SecretVariable> secretVariables,
                                   String result,
                                   String parentName,
                                   String parentKey,
                                   String childName,
                                   String childKey,
                                   String version,
                                   String branchName) {
        // Keyed by source name, with each value the set of keys used from that source. For
        // example, variables (vault, a), (vault, b) and (aws, c) give vault mapped to {a, b} and
        // aws mapped to {c}.
        HashMap<String, HashSet<String>> secretManagers = assembleSecretManagers(secretVariables);
        for (Map.Entry<String, HashSet<String>> entry : secretManagers.entrySet()) {
            String secretManagerName = entry.getKey();
            HashSet<String> secrets = entry.getValue();
            // A null lookup means no stored source has that name. The whole group is then skipped,
            // logged only at debug level.
            Source source = sourceRepository.getByName(secretManagerName);
            if (source == null) {
                logger.debug(String.format("Skipping webhook for source %s: does not exist", secretManagerName));
                continue;
            }

            // Authorization uses the same parent and child keys passed in, so a source not
            // authorized for them sends nothing.
            if (!scopeManager.isAuthorized(source, parentKey, childKey)) {
                logger.debug(String.format("Skipping webhook for source %s: unauthorized scope", source.name));
                continue;
            }

            // shouldTrigger re-checks the license for each source, after the repository and scope
            // checks have passed.
            if (shouldTrigger(source)) {
                // Paths are corrected only on the trigger path, and a new set is built for that,
                // so the grouped map keeps its unprefixed keys.
                secrets = correctSecretPaths(source, secrets);
                String url = source.webhookUrl;
                WebhookPayloadDto payloadDto = createPayload(source, secrets, result, parentName, parentKey, childName, childKey, version, branchName);
                String body;
                try {
                    // A serialization failure is logged with its stack trace and only this source
                    // is skipped. The loop goes on to the next source.
                    body = serializer.serialize(payloadDto);
                } catch (SerializationException ex) {
                    logger.error(ex.getMessage(), ex);
                    continue;
                }
                // The response outcome only changes the log level. This method makes no second
                // attempt, and the log lines name the parent and child rather than the source.
                RestResponse response = restClient.postJson(url, body, null);
                if (response.isSuccess()) {
                    logger.info(String.format("Webhook trigger for %s - %s success", parentName, childName));
                } else {
                    logger.warn(String.format("Webhook trigger for %s - %s failure", parentName, childName));
                }
            } else {
                logger.info(String.format("Webhook should not be triggered for %s - %s", parentName, childName));
            }
        }
    }

    /**
     * Tells whether this listener reports builds or deployments. shouldTrigger uses it to match
     * the source's trigger type, and createPayload writes its key into the context block.
     */
    protected abstract WebhookContextType getContextType();

    /**
     * HashMap and HashSet keep no order, so sources are visited and keys listed in no fixed order.
     * Duplicate keys from the same source collapse into one entry.
     */
    private HashMap<String, HashSet<String>> assembleSecretManagers(Set<SecretVariable> secretVariables) {
        HashMap<String, HashSet<String>> secretManagers = new HashMap<>();
        for (SecretVariable secretVariable : secretVariables) {

            // add or append secrets
            if (secretManagers.containsKey(secretVariable.getSource())) {
                HashSet<String> secrets = secretManagers.get(secretVariable.getSource());
                secrets.add(secretVariable.getKey());
            } else {
                HashSet<String> secrets = new HashSet<>();
                secrets.add(secretVariable.getKey());
                secretManagers.put(secretVariable.getSource(), secrets);
            }
        }
        return secretManagers;
    }

    /**
     * Only HcvSource, AsmSource and CacSource are rewritten, and only when their secretPath is
     * neither null nor empty. Any other source, or a missing path, returns the input set
     * unchanged.
     */
    private HashSet<String> correctSecretPaths(Source source, HashSet<String> secrets) {
        if (source instanceof HcvSource) {
            HcvSource hcvSource = (HcvSource) source;
            if (!Strings.isNullOrEmpty(hcvSource.secretPath)) {
                secrets = prefixSecretPath(hcvSource.secretPath, secrets);
            }
        }
        if (source instanceof AsmSource) {
            AsmSource asmSource = (AsmSource) source;
            if (!Strings.isNullOrEmpty(asmSource.secretPath)) {
                secrets = prefixSecretPath(asmSource.secretPath, secrets);
            }
        }
        if (source instanceof CacSource) {
            CacSource cacSource = (CacSource) source;
            if (!Strings.isNullOrEmpty(cacSource.secretPath)) {
                secrets = prefixSecretPath(cacSource.secretPath, secrets);
            }
        }
        return secrets;
    }

    /**
     * Builds a new set rather than changing the given one. For example, path "app" with keys {db,
     * api} gives the results of joinPaths("app", "db") and joinPaths("app", "api"). Keys that join
     * to the same path merge into one.
     */
    private HashSet<String> prefixSecretPath(String secretPath, HashSet<String> secrets) {
        HashSet<String> correctedSecrets = new HashSet<>();
        for (String secret : secrets) {
            correctedSecrets.add(Utils.joinPaths(secretPath, secret));
        }
        return correctedSecrets;
    }

    /**
     * Checks run in order: license, null source, webhook flag, then trigger type. So an invalid
     * license logs a warning once for every source that reaches this point.
     */
    private boolean shouldTrigger(Source source) {
        if (!this.licenseChecker.isLicenseValid()) {
            logger.warn("Plugin license invalid");
            return false;
        }
        if (source == null) {
            return false;
        }
        if (!source.isWebhookEnabled) {
            return false;
        }
        // A null trigger type fires for both contexts. Otherwise BOTH matches either context,
        // while BUILD or DEPLOYMENT matches only its own. Matching compares the stored string with
        // each enum's key.
        if (source.webhookTriggerType == null) {
            // no specific trigger, entity has webhook enabled
            return true;
        }
        switch (getContextType()) {
            case BUILD:
                return source.webhookTriggerType.equals(WebhookTriggerType.BOTH.getKey()) || source.webhookTriggerType.equals(WebhookTriggerType.BUILD.getKey());
            case DEPLOYMENT:
                return source.webhookTriggerType.equals(WebhookTriggerType.BOTH.getKey()) || source.webhookTriggerType.equals(WebhookTriggerType.DEPLOYMENT.getKey());
            // A context type other than BUILD or DEPLOYMENT throws NotImplementedException.
            // triggerWebhooks does not catch it, so the remaining sources are not processed.
            default:
                throw new NotImplementedException();
        }
    }

    /**
     * Fills a fresh payload with the current ISO 8601 timestamp, the given secret set, a source
     * summary and a context block, and returns it for serialization.
     */
    protected WebhookPayloadDto createPayload(Source source,
                                              HashSet<String> secrets,
                                              String result,
                                              String parentName,
                                              String parentKey,
                                              String childName,
                                              String childKey,
                                              String version,
                                              String branchName) {
        WebhookPayloadDto payloadDto = new WebhookPayloadDto();
        payloadDto.timestamp = timeKeeper.iso8601Now();
        // The set is placed in the payload as it is, not copied.
        payloadDto.secrets = secrets;

        WebhookSourceDto sourceDto = new WebhookSourceDto();
        sourceDto.id = source.id;
        sourceDto.name = source.name;
        sourceDto.type = source.type;
        // type keeps the raw stored key, while typeName is the toString of the enum that
        // SourceType.fromKey returns for that key.
        sourceDto.typeName = SourceType.fromKey(source.type).toString();
        payloadDto.source = sourceDto;

        WebhookContextDto contextDto = new WebhookContextDto();
        // The context block carries the key of the context type rather than the enum itself.
        contextDto.type = getContextType().getKey();
        contextDto.result = result;
        contextDto.parentName = parentName;
        contextDto.parentKey = parentKey;
        contextDto.childName = childName;
        contextDto.childKey = childKey;
        contextDto.version = version;
        contextDto.branchName = branchName;
        payloadDto.context = contextDto;

        return payloadDto;
    }
}
