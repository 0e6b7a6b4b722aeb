/*
 * Converts between the seven source domain classes and their DTOs through one shared ModelMapper.
 * The constructor configures field matching and strict matching, then registers two type maps for
 * each source kind. The outgoing map handles a concrete domain source asked for as SourceDto: it
 * copies fields into the matching concrete DTO, derives display names, defaults values absent on
 * older records and blanks every credential field. The incoming map handles a concrete DTO asked
 * for as Source and yields the matching domain class with no extra steps. Callers pick a direction
 * only by the target type passed to map, and the runtime class of the object picks the kind.
 */
package io.raldavio.smb.services.impl;

import io.raldavio.smb.models.domain.source.AkvSource;
import io.raldavio.smb.models.domain.source.AsmSource;
import io.raldavio.smb.models.domain.source.CacSource;
import io.raldavio.smb.models.domain.source.GsmSource;
import io.raldavio.smb.models.domain.source.HcvSource;
import io.raldavio.smb.models.domain.source.OcvSource;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.domain.source.SourceType;
import io.raldavio.smb.models.domain.source.TssSource;
import io.raldavio.smb.models.domain.source.WebhookTriggerType;
import io.raldavio.smb.models.dto.source.AkvSourceDto;
import io.raldavio.smb.models.dto.source.AsmSourceDto;
import io.raldavio.smb.models.dto.source.CacSourceDto;
import io.raldavio.smb.models.dto.source.GsmSourceDto;
import io.raldavio.smb.models.dto.source.HcvSourceDto;
import io.raldavio.smb.models.dto.source.OcvSourceDto;
import io.raldavio.smb.models.dto.source.SourceDto;
import io.raldavio.smb.models.dto.source.TssSourceDto;
import io.raldavio.smb.models.external.aws.AwsCredentialType;
import io.raldavio.smb.models.external.hashicorp.HashiEngineType;
import io.raldavio.smb.services.Mapper;

import org.modelmapper.ModelMapper;
import org.modelmapper.convention.MatchingStrategies;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.RegionMetadata;

@Component("mapper")
public class MapperImpl implements Mapper {
    
    /**
     * Shared by map and by every converter below; each converter calls back into it for the
     * field-by-field copy, so the configuration set in the constructor applies to both steps.
     */
    private final ModelMapper modelMapper = new ModelMapper();

    /**
     * The configuration is set before configureMappings runs, so the type maps created there are
     * built with field matching and the strict strategy, under which a property is copied only
     * when source and destination names correspond exactly.
     */
    public MapperImpl() {
        // Match on fields, using the strict matching strategy
        modelMapper.getConfiguration()
                .setFieldMatchingEnabled(true)
                .setMatchingStrategy(MatchingStrategies.STRICT);

        configureMappings();
    }

    /**
     * The type map is chosen by the runtime class of object and by type, so map(hcvSource,
     * SourceDto.class) runs the Hashicorp converter and returns an HcvSourceDto typed as T; pairs
     * with no registered type map use ModelMapper's implicit mapping under the strict rules.
     */
    @Override
    public <T> T map(Object object, Class<T> type) {
        return modelMapper.map(object, type);
    }

    /**
     * Registers two type maps per source kind, seven kinds in all; it is called once, from the
     * constructor.
     */
    private void configureMappings() {
        configureAkvMappings();
        configureHcvMappings();
        configureAsmMappings();
        configureGsmMappings();
        configureCacMappings();
        configureOcvMappings();
        configureTssMappings();
    }

    private void configureAkvMappings() {
        // Outgoing map, from domain object to the base DTO type.
        modelMapper.createTypeMap(AkvSource.class, SourceDto.class)
                .setConverter(mappingContext -> {
                    // The inner call targets AkvSourceDto rather than SourceDto, so it uses a
                    // separate implicit type map and does not re-enter this converter.
                    AkvSourceDto destination = modelMapper.map(mappingContext.getSource(), AkvSourceDto.class);
                    
                    // Generic fields // Here we shall add overall mapping modifications (before they will go to the UI)
                    destination.typeName = SourceType.fromKey(destination.type).toString();
                    // The null test reads the domain object, and only the DTO receives the
                    // default, so the stored source itself keeps its null trigger type.
                    if (((AkvSource) mappingContext.getSource()).webhookTriggerType == null) {
                        // For backward compatibility:
                        destination.webhookTriggerType = WebhookTriggerType.BOTH.getKey();
                    }

                    // Type specific fields // Here we shall add specific mapping modifications
                    destination.clientId = ""; // Cover up the client id
                    // Blanking happens after the copy, so the returned DTO carries empty strings
                    // in place of both credentials; MvcValidatorImpl checks credential fields only
                    // when withCredentials is true.
                    destination.clientSecret = ""; // Cover up the client secret

                    return destination;
                });

        // Incoming map: a concrete AkvSourceDto asked for as Source becomes an AkvSource; nothing
        // is defaulted or blanked in this direction, so the DTO's credential fields are copied as
        // given.
        modelMapper.createTypeMap(AkvSourceDto.class, Source.class)
                .setConverter(mappingContext -> modelMapper.map(mappingContext.getSource(), AkvSource.class));
    }

    private void configureHcvMappings() {
        modelMapper.createTypeMap(HcvSource.class, SourceDto.class)
                .setConverter(mappingContext -> {
                    HcvSourceDto destination = modelMapper.map(mappingContext.getSource(), HcvSourceDto.class);
                    
                    // Generic fields
                    destination.typeName = SourceType.fromKey(destination.type).toString();
                    if (((HcvSource) mappingContext.getSource()).webhookTriggerType == null) {
                        // For backward compatibility:
                        destination.webhookTriggerType = WebhookTriggerType.BOTH.getKey();
                    }
                    // This default has to come before engineTypeName is derived, so a record saved
                    // without an engine type is shown as KV_V2 with the matching name instead of
                    // passing a null key to fromKey.
                    if (((HcvSource) mappingContext.getSource()).engineType == null) {
                        // For backward compatibility:
                        destination.engineType = HashiEngineType.KV_V2.getKey();
                    }
                    destination.engineTypeName = HashiEngineType.fromKey(destination.engineType).toString();

                    // Type specific fields
                    destination.roleId = ""; // Cover up the role id
                    destination.secretId = ""; // Cover up the secret id

                    return destination;
                });

        // Incoming Hashicorp map; engineType is copied as given, with no KV_V2 default in this
        // direction.
        modelMapper.createTypeMap(HcvSourceDto.class, Source.class)
                .setConverter(mappingContext -> modelMapper.map(mappingContext.getSource(), HcvSource.class));
    }

    private void configureAsmMappings() {
        modelMapper.createTypeMap(AsmSource.class, SourceDto.class)
                .setConverter(mappingContext -> {
                    AsmSourceDto destination = modelMapper.map(mappingContext.getSource(), AsmSourceDto.class);
                    
                    // Generic fields
                    destination.typeName = SourceType.fromKey(destination.type).toString();
                    if (((AsmSource) mappingContext.getSource()).webhookTriggerType == null) {
                        // For backward compatibility:
                        destination.webhookTriggerType = WebhookTriggerType.BOTH.getKey();
                    }

                    // Type specific fields
                    RegionMetadata regionMetadata = RegionMetadata.of(Region.of(destination.region));
                    // The display name is the AWS SDK region metadata description for the region
                    // key copied into the DTO.
                    destination.regionName = regionMetadata.description();
                    // As with the Hashicorp engine type, the default comes before
                    // credentialTypeName is derived, so sources saved without a credential type
                    // are shown as explicit keys.
                    if (((AsmSource) mappingContext.getSource()).credentialType == null) {
                        // For backward compatibility:
                        destination.credentialType = AwsCredentialType.EXPLICIT.getKey();
                    }
                    destination.credentialTypeName = AwsCredentialType.fromKey(destination.credentialType).toString();
                    // Both key fields are blanked whatever the credential type is, including types
                    // that use no explicit keys.
                    destination.accessKeyId = ""; // Cover up the Access Key Id
                    destination.secretAccessKey = ""; // Cover up the Secret Access Key

                    return destination;
                });

        modelMapper.createTypeMap(AsmSourceDto.class, Source.class)
                .setConverter(mappingContext -> modelMapper.map(mappingContext.getSource(), AsmSource.class));
    }

    private void configureGsmMappings() {
        modelMapper.createTypeMap(GsmSource.class, SourceDto.class)
                .setConverter(mappingContext -> {
                    // The whole service-account credential document is held in the single
                    // credentials field, so one blank hides all of it.
                    GsmSourceDto destination = modelMapper.map(mappingContext.getSource(), GsmSourceDto.class);
                    
                    // Generic fields
                    destination.typeName = SourceType.fromKey(destination.type).toString();
                    if (((GsmSource) mappingContext.getSource()).webhookTriggerType == null) {
                        // For backward compatibility:
                        destination.webhookTriggerType = WebhookTriggerType.BOTH.getKey();
                    }

                    // Type specific fields
                    destination.credentials = ""; // Cover up the credential file

                    return destination;
                });

        modelMapper.createTypeMap(GsmSourceDto.class, Source.class)
                .setConverter(mappingContext -> modelMapper.map(mappingContext.getSource(), GsmSource.class));
    }

    private void configureCacMappings() {
        modelMapper.createTypeMap(CacSource.class, SourceDto.class)
                .setConverter(mappingContext -> {
                    CacSourceDto destination = modelMapper.map(mappingContext.getSource(), CacSourceDto.class);
                    
                    // Generic fields
                    destination.typeName = SourceType.fromKey(destination.type).toString();
                    if (((CacSource) mappingContext.getSource()).webhookTriggerType == null) {
                        // For backward compatibility:
                        destination.webhookTriggerType = WebhookTriggerType.BOTH.getKey();
                    }

                    // Type specific fields
                    destination.login = ""; // Cover up the login
                    destination.apiKey = ""; // Cover up the api key

                    return destination;
                });

        modelMapper.createTypeMap(CacSourceDto.class, Source.class)
                .setConverter(mappingContext -> modelMapper.map(mappingContext.getSource(), CacSource.class));
    }

    private void configureOcvMappings() {
        modelMapper.createTypeMap(OcvSource.class, SourceDto.class)
                .setConverter(mappingContext -> {
                    // Same outgoing pattern as the other kinds; four fields are blanked here, the
                    // most of any kind.
                    OcvSourceDto destination = modelMapper.map(mappingContext.getSource(), OcvSourceDto.class);
                    
                    // Generic fields
                    destination.typeName = SourceType.fromKey(destination.type).toString();
                    if (((OcvSource) mappingContext.getSource()).webhookTriggerType == null) {
                        // For backward compatibility:
                        destination.webhookTriggerType = WebhookTriggerType.BOTH.getKey();
                    }

                    // Type specific fields
                    destination.userId = ""; // Cover up the user id
                    destination.privateKey = ""; // Cover up the private key
                    destination.privateKeyFingerprint = ""; // Cover up the private key fingerprint
                    destination.privateKeyPassword = ""; // Cover up the private key password

                    return destination;
                });

        modelMapper.createTypeMap(OcvSourceDto.class, Source.class)
                .setConverter(mappingContext -> modelMapper.map(mappingContext.getSource(), OcvSource.class));
    }

    private void configureTssMappings() {
        modelMapper.createTypeMap(TssSource.class, SourceDto.class)
                .setConverter(mappingContext -> {
                    TssSourceDto destination = modelMapper.map(mappingContext.getSource(), TssSourceDto.class);
                    
                    // Generic fields
                    destination.typeName = SourceType.fromKey(destination.type).toString();
                    if (((TssSource) mappingContext.getSource()).webhookTriggerType == null) {
                        // For backward compatibility:
                        destination.webhookTriggerType = WebhookTriggerType.BOTH.getKey();
                    }

                    // Type specific fields
                    destination.username = ""; // Cover up the username
                    destination.password = ""; // Cover up the password

                    return destination;
                });

        // Last pair registered; a new source kind needs both directions added in its own method
        // and a call in configureMappings, or mapping it to SourceDto skips these defaults and
        // blanks.
        modelMapper.createTypeMap(TssSourceDto.class, Source.class)
                .setConverter(mappingContext -> modelMapper.map(mappingContext.getSource(), TssSource.class));
    }
}
