package io.raldavio.smb.controllers.api;

import io.raldavio.smb.models.dto.FieldErrorDto;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.services.Translator;
import io.raldavio.smb.utils.exceptions.SerializationException;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * A base class for all {@link io.raldavio.smb} API controllers.
 */
public abstract class BaseApiController {
    protected final Translator translator;
    protected final Serializer serializer;

    protected BaseApiController(
            Translator translator,
            Serializer serializer
    ) {
        this.translator = translator;
        this.serializer = serializer;
    }

    /**
     * @return A response and status code {@link javax.ws.rs.core.Response.Status#OK} (200).
     */
    protected Response okResponse() {
        return Response.ok().build();
    }

    /**
     * @param entity An object to be serialized and used as the response entity
     *
     * @return A response and status code {@link javax.ws.rs.core.Response.Status#OK} (200). The response body is
     * a JSON string of the serialized input.
     */
    protected Response okResponse(final Object entity) {
        // Serialization failures become a 500 carrying the exception message rather than
        // propagating to the framework.
        final String body;
        try {
            body = serializer.serialize(entity);
        } catch (SerializationException ex) {
            return internalServerErrorResponse(ex);
        }

        return Response.ok(body).build();
    }

    /**
     * @param error A DTO containing validation error details
     *
     * @return A response and status code {@link javax.ws.rs.core.Response.Status#BAD_REQUEST} (400). The response body is a JSON string of
     * the serialized input.
     */
    protected Response badRequestResponse(final FieldErrorDto error) {
        // A one-element list is used so single and multiple validation errors share the same
        // list-shaped JSON body.
        final List<FieldErrorDto> errors = new ArrayList<>();
        errors.add(error);

        return badRequestResponse(errors);
    }

    /**
     * @return A response and status code {@link javax.ws.rs.core.Response.Status#BAD_REQUEST} (400). The response body is a JSON string of
     * the serialized "id" field error.
     */
    protected Response idNotGuidResponse() {
        // The translated message is built for the field named "id", matching the path parameter
        // name.
        return badRequestResponse(new FieldErrorDto("id", translator.get("error.not_guid", "id")));
    }

    /**
     * @param errors A list of DTOs containing validation error details
     *
     * @return A response and status code {@link javax.ws.rs.core.Response.Status#BAD_REQUEST} (400). The response body is a JSON string of
     * the serialized input.
     */
    protected Response badRequestResponse(final List<FieldErrorDto> errors) {
        final String body;
        try {
            body = serializer.serialize(errors);
        } catch (SerializationException ex) {
            return internalServerErrorResponse(ex);
        }

        return Response.status(Response.Status.BAD_REQUEST).entity(body).build();
    }

    /**
     * @return A response and status code {@link javax.ws.rs.core.Response.Status#UNAUTHORIZED} (401). The response body is the string
     * "Unauthorized".
     */
    protected Response unauthorizedResponse() {
        // This body is a fixed literal that is not translated, unlike the 404 message.
        return Response.status(Response.Status.UNAUTHORIZED).entity("Unauthorized").build();
    }

    /**
     * @return A response and status code {@link javax.ws.rs.core.Response.Status#NOT_FOUND} (404).
     */
    protected Response notFoundResponse() {
        // The body is the translated "error.not_found" text, not JSON.
        return Response.status(Response.Status.NOT_FOUND).entity(translator.get("error.not_found")).build();
    }

    /**
     * @param error A message containing connection test error details
     *
     * @return A response and status code {@link javax.ws.rs.core.Response.Status#NOT_ACCEPTABLE} (406). The response body is the given
     * error message.
     */
    protected Response notAcceptableResponse(final String error) {
        return Response.status(Response.Status.NOT_ACCEPTABLE).entity(error).build();
    }

    /**
     * @param ex An exception the message of which is used as the response entity
     *
     * @return A response and status code {@link javax.ws.rs.core.Response.Status#INTERNAL_SERVER_ERROR} (500). The response body is the exception's message.
     */
    protected Response internalServerErrorResponse(final Exception ex) {
        // The body is the raw exception message, which can be null if the exception carries none.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage()).build();
    }

    /**
     * @param message A string to use as response entity
     *
     * @return A response and status code {@link javax.ws.rs.core.Response.Status#INTERNAL_SERVER_ERROR} (500).
     */
    protected Response internalServerErrorResponse(final String message) {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).build();
    }
}
