package io.raldavio.smb.controllers.api;

import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.user.UserManager;

import io.raldavio.smb.models.common.ConnectionHealth;
import io.raldavio.smb.models.common.KeyedItem;
import io.raldavio.smb.models.domain.source.Source;
import io.raldavio.smb.models.domain.source.SourceType;
import io.raldavio.smb.models.domain.source.WebhookTriggerType;
import io.raldavio.smb.models.dto.FieldErrorDto;
import io.raldavio.smb.models.dto.scope.ScopeDto;
import io.raldavio.smb.models.dto.scope.UpdateScopeDto;
import io.raldavio.smb.models.dto.source.SourceDto;
import io.raldavio.smb.models.dto.webhook.WebhookDto;
import io.raldavio.smb.repositories.SourceRepository;
import io.raldavio.smb.services.Mapper;
import io.raldavio.smb.services.MvcValidator;
import io.raldavio.smb.services.ProjectService;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.services.SourceService;
import io.raldavio.smb.services.Translator;
import io.raldavio.smb.services.Validator;
import io.raldavio.smb.sources.ConnectionHealthProvider;
import io.raldavio.smb.sources.SourceClientResolver;
import io.raldavio.smb.utils.Utils;
import io.raldavio.smb.utils.exceptions.SerializationException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * API controller class for '/source' resource.
 */
//CHECKSTYLE.OFF: MissingJavadocType
@Path("/source")
@SuppressWarnings("unused")
//CHECKSTYLE.ON: MissingJavadocType
public class SourceApiController extends BaseApiController {
    private final UserManager userManager;
    private final SourceRepository sourceRepository;
    private final SourceService sourceService;
    private final SourceClientResolver sourceClientResolver;
    private final ProjectService projectService;
    private final Mapper mapper;
    private final Validator validator;
    private final MvcValidator mvcValidator;

    @Autowired
    public SourceApiController(
            @BambooImport final UserManager userManager,
            final SourceRepository sourceRepository,
            final SourceService sourceService,
            final SourceClientResolver sourceClientResolver,
            final ProjectService projectService,
            final Mapper mapper,
            final Validator validator,
            final MvcValidator mvcValidator,
            final Translator translator,
            final Serializer serializer
    ) {
        super(translator, serializer);
        this.userManager = userManager;
        this.sourceClientResolver = sourceClientResolver;
        this.sourceRepository = sourceRepository;
        this.sourceService = sourceService;
        this.projectService = projectService;
        this.mapper = mapper;
        this.validator = validator;
        this.mvcValidator = mvcValidator;
    }

    /**
     * GET ~/
     *
     * @return A list of {@link SourceDto} objects returned by {@link SourceService#getSourceDtos()}.
     */
    @GET
    public Response getAll(
            @Context final HttpServletRequest request
    ) {
        if (!mvcValidator.isSystemAdmin(userManager, request)) {
            return unauthorizedResponse();
        }

        final List<SourceDto> sourceDtos = sourceService.getSourceDtos();

        return okResponse(sourceDtos);
    }

    /**
     * GET ~/{id}
     *
     * @param id The {@link Source}'s ID
     *
     * @return A {@link SourceDto} object returned by {@link SourceService#getSourceDto(String)}.
     */
    @GET
    @Path("/{id}")
    public Response get(
            @Context final HttpServletRequest request,
            @PathParam("id") final String id
    ) {
        if (!mvcValidator.isSystemAdmin(userManager, request)) {
            return unauthorizedResponse();
        }

        if (!validator.isGuid(id)) {
            return idNotGuidResponse();
        }

        final SourceDto sourceDto = sourceService.getSourceDto(id);

        // A well-formed GUID with no stored source gives 404 rather than 400.
        if (sourceDto == null) {
            return notFoundResponse();
        }

        return okResponse(sourceDto);
    }

    /**
     * GET ~/{id}/scope
     *
     * @param id The {@link Source}'s ID
     *
     * @return A {@link ScopeDto} object carrying the scoping details of the {@link Source} returned by {@link SourceRepository#get(String)}
     */
    @GET
    @Path("/{id}/scope")
    public Response getScope(
            @Context final HttpServletRequest request,
            @PathParam("id") final String id
    ) {
        if (!mvcValidator.isSystemAdmin(userManager, request)) {
            return unauthorizedResponse();
        }

        if (!validator.isGuid(id)) {
            return idNotGuidResponse();
        }

        final Source source = sourceRepository.get(id);
        if (source == null) {
            return notFoundResponse();
        }

        final ScopeDto scopeDto = new ScopeDto();
        // Scope keys are resolved into project items, so the response carries full items rather
        // than bare keys.
        scopeDto.id = source.id;
        scopeDto.isScopeGlobal = source.isScopeGlobal;
        scopeDto.scopes = projectService.getByKeyFlat(source.scopeKeys);
        scopeDto.isPlanDeploymentAllowed = source.isPlanDeploymentAllowed;

        return okResponse(scopeDto);
    }

    /**
     * GET ~/{id}/webhook
     *
     * @return A {@link WebhookDto} object carrying the webhook details of the {@link Source} returned by {@link SourceRepository#get(String)}
     */
    @GET
    @Path("/{id}/webhook")
    public Response getWebhook(
            @Context final HttpServletRequest request,
            @PathParam("id") final String id
    ) {
        if (!mvcValidator.isSystemAdmin(userManager, request)) {
            return unauthorizedResponse();
        }

        if (!validator.isGuid(id)) {
            return idNotGuidResponse();
        }

        final Source source = sourceRepository.get(id);
        if (source == null) {
            return notFoundResponse();
        }

        final WebhookDto webhookDto = new WebhookDto();
        webhookDto.id = source.id;
        webhookDto.isWebhookEnabled = source.isWebhookEnabled;
        // Null stored webhook fields are normalised so clients always get an empty URL and a
        // concrete trigger type, defaulting to BOTH.
        webhookDto.webhookUrl = source.webhookUrl == null ? "" : source.webhookUrl;
        webhookDto.webhookTriggerType = source.webhookTriggerType == null
                ? WebhookTriggerType.BOTH.getKey()
                : source.webhookTriggerType;

        return okResponse(webhookDto);
    }

    /**
     * POST ~/
     *
     * @param input The JSON serialized {@link SourceDto}
     *
     * @return A {@link SourceDto} object mapped from the {@link Source} stored by {@link SourceRepository#add(Source)}
     */
    @POST
    public Response add(
            @Context final HttpServletRequest request,
            final String input
    ) {
        if (!mvcValidator.isSystemAdmin(userManager, request)) {
            return unauthorizedResponse();
        }

        final SourceDto sourceDto;
        try {
            sourceDto = serializer.deserialize(input, SourceDto.class);
        } catch (SerializationException ex) {
            return internalServerErrorResponse(ex);
        }

        // Passing null excludes no source, so a new name is checked against every existing name.
        final List<String> knownNames = sourceRepository.getAllNames(null);
        // Credentials are always validated on creation because there is no stored source to copy
        // them from.
        final List<FieldErrorDto> validationResult = mvcValidator.validate(sourceDto, knownNames, false, true);

        if (!validationResult.isEmpty()) {
            return badRequestResponse(validationResult);
        }

        // A connection test returns before storing, so testing never creates a source.
        if (sourceDto.isConnectionTest) {
            return testConnection(sourceDto, true);
        }

        return storeSource(sourceDto, false, true);
    }

    /**
     * PUT ~/{id}
     *
     * @param input The JSON serialized {@link SourceDto}
     * @param id    The {@link Source}'s ID
     *
     * @return A {@link SourceDto} object mapped from the {@link Source} stored by {@link SourceRepository#update(String, Source)}
     */
    @PUT
    @Path("/{id}")
    public Response put(
            @Context final HttpServletRequest request,
            final String input,
            @PathParam("id") final String id
    ) {
        if (!mvcValidator.isSystemAdmin(userManager, request)) {
            return unauthorizedResponse();
        }

        final SourceDto sourceDto;
        try {
            sourceDto = serializer.deserialize(input, SourceDto.class);
        } catch (SerializationException ex) {
            return internalServerErrorResponse(ex);
        }

        // When credentials are omitted on update, they are copied from the stored source both for
        // testing and for saving.
        final boolean withCredentials = sourceDto.withCredentials;

        // The body id must match the path id exactly; a mismatch or missing id is a 400 here,
        // unlike the scope and webhook endpoints, which return 404.
        if (id == null || sourceDto.id == null || !sourceDto.id.equals(id)) {
            return badRequestResponse(new FieldErrorDto("id", translator.get("error.unexpected_id", "id")));
        }

        if (!sourceRepository.exists(id)) {
            return notFoundResponse();
        }

        // The source's own id is excluded so keeping its current name does not count as a
        // duplicate.
        final List<String> knownNames = sourceRepository.getAllNames(id);
        final List<FieldErrorDto> validationResult = mvcValidator.validate(sourceDto, knownNames, true, withCredentials);

        if (!validationResult.isEmpty()) {
            return badRequestResponse(validationResult);
        }

        if (sourceDto.isConnectionTest) {
            return testConnection(sourceDto, withCredentials);
        }

        return storeSource(sourceDto, true, withCredentials);
    }

    /**
     * PUT ~/{id}/scope
     *
     * @param input The JSON serialized {@link io.raldavio.smb.models.dto.scope.UpdateScopeDto}
     * @param id    The {@link Source}'s ID
     *
     * @return A {@link io.raldavio.smb.models.dto.scope.ScopeDto} carrying the stored scoping details
     */
    @PUT
    @Path("/{id}/scope")
    public Response putScope(
            @Context final HttpServletRequest request,
            final String input,
            @PathParam("id") final String id
    ) {
        if (!mvcValidator.isSystemAdmin(userManager, request)) {
            return unauthorizedResponse();
        }

        final UpdateScopeDto updateScopeDto;
        try {
            updateScopeDto = serializer.deserialize(input, UpdateScopeDto.class);
        } catch (SerializationException ex) {
            return internalServerErrorResponse(ex);
        }

        // An id mismatch is reported as 404 rather than 400 on this endpoint.
        if (id == null || updateScopeDto.id == null || !updateScopeDto.id.equals(id)) {
            return notFoundResponse();
        }

        if (!sourceRepository.exists(id)) {
            return notFoundResponse();
        }

        return storeScope(updateScopeDto);
    }

    /**
     * PUT ~/{id}/webhook
     *
     * @param input The JSON serialized {@link io.raldavio.smb.models.dto.webhook.WebhookDto}
     * @param id    The {@link Source}'s ID
     *
     * @return An empty response indicating the webhook settings were stored
     */
    @PUT
    @Path("/{id}/webhook")
    public Response putWebhook(
            @Context final HttpServletRequest request,
            final String input,
            @PathParam("id") final String id
    ) {
        if (!mvcValidator.isSystemAdmin(userManager, request)) {
            return unauthorizedResponse();
        }

        final WebhookDto webhookDto;
        try {
            webhookDto = serializer.deserialize(input, WebhookDto.class);
        } catch (SerializationException ex) {
            return internalServerErrorResponse(ex);
        }

        if (id == null || webhookDto.id == null || !webhookDto.id.equals(id)) {
            return notFoundResponse();
        }

        // The URL is validated only when the webhook is enabled and a URL is given, so a disabled
        // webhook may store any URL, and an enabled one may store null.
        if (webhookDto.isWebhookEnabled && webhookDto.webhookUrl != null && !validator.isUrl(webhookDto.webhookUrl)) {
            return badRequestResponse(new FieldErrorDto("webhookUrl", translator.get("error.invalid_url")));
        }

        if (!sourceRepository.exists(id)) {
            return notFoundResponse();
        }

        return storeWebhook(webhookDto);
    }

    /**
     * DELETE ~/{id}
     *
     * @param id The {@link Source}'s ID
     *
     * @return A response of status code {@link Response.Status#OK} when a {@link Source} was deleted by
     * {@link SourceRepository#delete(String)}; {@link Response.Status#NOT_FOUND} otherwise
     */
    @DELETE
    @Path("/{id}")
    public Response delete(
            @Context final HttpServletRequest request,
            @PathParam("id") final String id
    ) {
        if (!mvcValidator.isSystemAdmin(userManager, request)) {
            return unauthorizedResponse();
        }

        // An unknown id gives 404 only through the repository returning false; the id is not
        // checked as a GUID here.
        try {
            final boolean deleted = sourceRepository.delete(id);

            if (deleted) {
                return okResponse();
            }

            return notFoundResponse();
        } catch (Exception ex) {
            return internalServerErrorResponse(ex);
        }
    }

    /**
     * @param sourceDto A {@link SourceDto} carrying the connection details
     *
     * @return A response with an appropriate status code indicating whether the connection was successful
     */
    private Response testConnection(final SourceDto sourceDto, final boolean withCredentials) {
        final Source source = mapper.map(sourceDto, Source.class);

        // On update without credentials, the stored source supplies them so a connection can be
        // tested without re-entering secrets.
        if (!withCredentials) {
            final String id = source.id;
            final Source originalSource = sourceRepository.get(id);
            source.copyCredentials(originalSource);
        }

        final SourceType type = SourceType.fromKey(source.type);
        final ConnectionHealthProvider connectionHealthProvider = sourceClientResolver.getConnectionHealthProvider(type);
        final ConnectionHealth health = connectionHealthProvider.getConnectionHealth(source);

        // A provider that returns null is treated as unsupported for this source type and fails
        // the request with an exception instead of a response.
        if (health == null) {
            throw new NotImplementedException();
        }

        if (health.isHealthy()) {
            return okResponse();
        }

        // Failed health checks map to 406 with the provider's error text as the body.
        return notAcceptableResponse(health.getError());
    }

    /**
     * Converts the given {@link SourceDto} to a {@link Source}, after adding addition data as appropriate and calls {@link
     * SourceRepository#add(Source)} or {@link SourceRepository#update(String, Source)} to store the {@link Source}.
     *
     * @param sourceDto A {@link SourceDto} carrying the data to use
     *
     * @return A response of status code {@link Response.Status#OK} with a {@link SourceDto} mapped from the stored {@link Source} as
     * entity; or {@link Response.Status#INTERNAL_SERVER_ERROR} accompanied with an appropriate entity
     */
    private Response storeSource(final SourceDto sourceDto, final boolean isUpdate, final boolean withCredentials) {
        final Source source = mapper.map(sourceDto, Source.class);
        Source originalSource;

        if (isUpdate) {
            final String id = source.id;
            originalSource = sourceRepository.get(id);

            if (!withCredentials) {
                source.copyCredentials(originalSource);
            }

            // Scope and webhook settings are owned by their own endpoints, so a general update
            // always keeps the stored values and ignores any sent in the DTO.
            source.isScopeGlobal = originalSource.isScopeGlobal;
            source.scopeKeys = originalSource.scopeKeys;
            source.isPlanDeploymentAllowed = originalSource.isPlanDeploymentAllowed;
            source.isWebhookEnabled = originalSource.isWebhookEnabled;
            source.webhookUrl = originalSource.webhookUrl;
            source.webhookTriggerType = originalSource.webhookTriggerType;

            try {
                sourceRepository.update(id, source);
            } catch (Exception ex) {
                return internalServerErrorResponse(ex);
            }
        } else {
            // New sources get a server-generated id, global scope, no keys, and a disabled
            // webhook, whatever the DTO carries.
            source.id = Utils.generateGuid();
            source.isScopeGlobal = true;
            source.scopeKeys = new ArrayList<>();
            source.isWebhookEnabled = false;
            source.webhookUrl = null;
            source.webhookTriggerType = WebhookTriggerType.BOTH.getKey();

            try {
                sourceRepository.add(source);
            } catch (Exception ex) {
                return internalServerErrorResponse(ex);
            }
        }

        final SourceDto result = mapper.map(source, SourceDto.class);

        return okResponse(result);
    }

    /**
     * Updates a {@link Source}'s scoping details, by the given {@link UpdateScopeDto}, using {@link SourceRepository#update(String,
     * Source)}
     *
     * @param updateScopeDto A {@link UpdateScopeDto} carrying the scoping details to use
     *
     * @return A response of status code {@link Response.Status#OK} with a {@link ScopeDto} carrying the stored scoping details as
     * entity; or {@link Response.Status#INTERNAL_SERVER_ERROR} accompanied with an appropriate entity
     */
    private Response storeScope(final UpdateScopeDto updateScopeDto) {
        final String id = updateScopeDto.id;
        final Source source = sourceRepository.get(id);
        // Keys are stored only for items the project service resolves, so unknown keys are dropped
        // silently.
        source.isScopeGlobal = updateScopeDto.isScopeGlobal;

        final List<KeyedItem> resolvedProjects = projectService.getByKeyFlat(updateScopeDto.keys);
        final List<String> keysToStore = new ArrayList<>();
        for (final KeyedItem item : resolvedProjects) {
            keysToStore.add(item.getKey());
        }
        source.scopeKeys = keysToStore;
        source.isPlanDeploymentAllowed = updateScopeDto.isPlanDeploymentAllowed;

        try {
            sourceRepository.update(id, source);
        } catch (Exception ex) {
            return internalServerErrorResponse(ex);
        }

        // The response reuses the resolved items rather than reloading the source.
        final ScopeDto result = new ScopeDto();
        result.id = id;
        result.isScopeGlobal = source.isScopeGlobal;
        result.scopes = resolvedProjects;
        result.isPlanDeploymentAllowed = source.isPlanDeploymentAllowed;

        return okResponse(result);
    }

    /**
     * Updates a {@link Source}'s webhook settings, by the given {@link WebhookDto}, using {@link SourceRepository#update(String, Source)}
     *
     * @param webhookDto A {@link WebhookDto} carrying the webhook settings
     *
     * @return A response of status code {@link Response.Status#OK} without entity; or {@link Response.Status#INTERNAL_SERVER_ERROR}
     * accompanied with an appropriate entity
     */
    private Response storeWebhook(final WebhookDto webhookDto) {
        final String id = webhookDto.id;
        final Source source = sourceRepository.get(id);
        source.isWebhookEnabled = webhookDto.isWebhookEnabled;
        source.webhookUrl = webhookDto.webhookUrl;

        try {
            // An unknown trigger key falls back to BOTH, relying on fromKey throwing
            // NotImplementedException for unknown keys.
            final WebhookTriggerType webhookTriggerType = WebhookTriggerType.fromKey(webhookDto.webhookTriggerType);
            source.webhookTriggerType = webhookTriggerType.getKey();
        } catch (NotImplementedException ex) {
            source.webhookTriggerType = WebhookTriggerType.BOTH.getKey();
        }

        try {
            sourceRepository.update(id, source);
        } catch (Exception ex) {
            return internalServerErrorResponse(ex);
        }

        return okResponse();
    }
}
