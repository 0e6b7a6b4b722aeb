package io.raldavio.smb.services;

import com.atlassian.sal.api.user.UserManager;

import io.raldavio.smb.models.dto.FieldErrorDto;
import io.raldavio.smb.models.dto.source.SourceDto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks of requests and of sources sent to the REST API.
 */
public interface MvcValidator {

    /** @return True when the request's user is a system administrator */
    boolean isSystemAdmin(UserManager userManager, HttpServletRequest request);

    /** @return The field errors of the source; empty when it is valid */
    List<FieldErrorDto> validate(SourceDto model, List<String> knownNames, boolean isUpdate, boolean withCredentials);
}
