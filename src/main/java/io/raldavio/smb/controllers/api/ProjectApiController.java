/*
 * Serves a GET search over projects and plans, for system administrators only. Non-admins are
 * rejected first. The comma-separated filter is then turned into an array, and a non-positive
 * result limit is replaced by a default. Everything is passed to the project search service, and
 * the base controller serializes the result list as the JSON body.
 */
package io.raldavio.smb.controllers.api;

import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.user.UserManager;
import com.google.common.base.Strings;

import io.raldavio.smb.Constants;
import io.raldavio.smb.models.common.KeyedItem;
import io.raldavio.smb.services.MvcValidator;
import io.raldavio.smb.services.ProjectSearchService;
import io.raldavio.smb.services.Serializer;
import io.raldavio.smb.services.Translator;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * API controller class for '/project' resource.
 */
//CHECKSTYLE.OFF: MissingJavadocType
@Path("/project")
@SuppressWarnings("unused")
//CHECKSTYLE.ON: MissingJavadocType
public class ProjectApiController extends BaseApiController {
    private final UserManager userManager;
    private final ProjectSearchService projectSearchService;
    private final MvcValidator mvcValidator;

    @Autowired
    public ProjectApiController(
            @BambooImport UserManager userManager,
            ProjectSearchService projectSearchService,
            MvcValidator mvcValidator,
            Translator translator,
            Serializer serializer
    ) {
        super(translator, serializer);
        this.userManager = userManager;
        this.projectSearchService = projectSearchService;
        this.mvcValidator = mvcValidator;
    }

    /**
     * GET ~/
     *
     * @return A list of projects and plans matching the given query
     */
    @GET
    public Response search(
            @Context final HttpServletRequest request,
            @QueryParam("query") final String query,
            @QueryParam("filter") final String filter,
            @QueryParam("maxResults") final int maxResults,
            @QueryParam("withChildren") final boolean withChildren
    ) {
        // The admin check runs before any parameter is read, so an unauthorized caller gets 401
        // whatever the query contains.
        if (!mvcValidator.isSystemAdmin(userManager, request)) {
            return unauthorizedResponse();
        }

        // Starts as an empty array so the search service never receives null; a filter of "a,b"
        // becomes {"a", "b"}.
        String[] toFilter = new String[0];
        if (!Strings.isNullOrEmpty(filter)) {
            toFilter = filter.split(",");
        }

        // A missing maxResults parameter arrives as 0, so 0 or any negative value such as -5 falls
        // back to the default limit, while 25 stays 25.
        final int maxResultsValue = maxResults <= 0 ? Constants.DEFAULT_SEARCH_LIMIT : maxResults;

        final List<KeyedItem> searchResults = projectSearchService.searchProjects(query, toFilter, maxResultsValue, maxResultsValue, withChildren);

        return okResponse(searchResults);
    }
}
