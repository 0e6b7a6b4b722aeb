/*
 * Exposes the plugin's settings to system administrators. GET /global lists the global settings as
 * DTOs, and PUT takes a JSON list of setting DTOs and stores their values. Each handler checks
 * admin rights first. PUT runs in a fixed order: deserialize, validate the whole list through the
 * setting manager, then update stored settings one by one through the repository, so a validation
 * failure means nothing is written.
 */
package io.raldavio.smb.controllers.api;

import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.gson.reflect.TypeToken;

import io.raldavio.smb.models.domain.setting.Setting;
import io.raldavio.smb.models.dto.FieldErrorDto;
import io.raldavio.smb.models.dto.SettingDto;
import io.raldavio.smb.repositories.SettingRepository;
import io.raldavio.smb.services.Mapper;
import io.raldavio.smb.services.MvcValidator;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.services.SettingManager;
import io.raldavio.smb.services.Translator;
import io.raldavio.smb.utils.exceptions.SerializationException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * API controller class for '/setting' resource.
 */
//CHECKSTYLE.OFF: MissingJavadocType
@Path("/setting")
@SuppressWarnings("unused")
//CHECKSTYLE.ON: MissingJavadocType
public class SettingApiController extends BaseApiController {
    private final UserManager userManager;
    private final SettingRepository settingRepository;
    private final SettingManager settingManager;
    private final MvcValidator mvcValidator;
    private final Mapper mapper;

    @Autowired
    public SettingApiController(
            @BambooImport final UserManager userManager,
            SettingRepository settingRepository,
            SettingManager settingManager,
            MvcValidator mvcValidator,
            Mapper mapper,
            Translator translator,
            Serializer serializer
    ) {
        super(translator, serializer);
        this.userManager = userManager;
        this.settingRepository = settingRepository;
        this.settingManager = settingManager;
        this.mvcValidator = mvcValidator;
        this.mapper = mapper;
    }

    /**
     * GET ~/global
     *
     * @return A list of {@link SettingDto} objects, each mapped from a {@link Setting}
     * returned by {@link SettingManager#getGlobalSettings()}.
     */
    @GET
    @Path("/global")
    public Response getGlobal(@Context final HttpServletRequest request) {
        if (!mvcValidator.isSystemAdmin(userManager, request)) {
            return unauthorizedResponse();
        }

        // Each domain setting is mapped into its own DTO in list order; when there are no global
        // settings the body is an empty JSON array.
        List<Setting> globalSettings = settingManager.getGlobalSettings();

        final List<SettingDto> settingDtos = new ArrayList<>();
        for (final Setting setting : globalSettings) {
            final SettingDto settingDto = mapper.map(setting, SettingDto.class);
            settingDtos.add(settingDto);
        }

        return okResponse(settingDtos);
    }

    /**
     * PUT ~/
     *
     * @return The list of {@link SettingDto} objects whose values were stored.
     */
    @PUT
    public Response put(
            @Context final HttpServletRequest request,
            final String input
    ) {
        if (!mvcValidator.isSystemAdmin(userManager, request)) {
            return unauthorizedResponse();
        }

        // The anonymous TypeToken subclass keeps the generic List<SettingDto> type, which erasure
        // would drop from a plain class literal, so the serializer can build typed elements.
        final Type type = new TypeToken<List<SettingDto>>() {
        }.getType();
        final List<SettingDto> settingDtos;
        try {
            settingDtos = serializer.deserialize(input, type);
        } catch (SerializationException ex) {
            return internalServerErrorResponse(ex);
        }

        // All items are validated before any write, and a non-empty error list returns 400
        // carrying every field error.
        final List<FieldErrorDto> validationResult = settingManager.validate(settingDtos);
        if (!validationResult.isEmpty()) {
            return badRequestResponse(validationResult);
        }

        for (SettingDto settingDto : settingDtos) {
            final int id = settingDto.id;
            // Existence is checked per item inside the loop, so a missing id returns 404 after the
            // earlier items in the list have already been updated.
            if (!settingRepository.exists(id)) {
                return notFoundResponse();
            }

            // Only the value is copied from the DTO onto the stored setting; other DTO fields are
            // not written. A failure in setValue or update returns 500 with the exception message.
            final Setting setting = settingRepository.get(id);
            try {
                setting.setValue(settingDto.value);
                settingRepository.update(id, setting);
            } catch (Exception ex) {
                return internalServerErrorResponse(ex);
            }
        }

        // The response echoes the deserialized input DTOs rather than re-reading the stored
        // settings.
        return okResponse(settingDtos);
    }
}
