/*
 * Base for the plugin's servlets, holding the user manager, login URI provider and template
 * renderer for subclasses. It also provides a helper that sends a request to the login page with
 * the original URL as the return address.
 */
package io.raldavio.smb.controllers.mvc;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A base class for the plugin's servlets.
 */
public abstract class BaseMvcController extends HttpServlet {
    protected final UserManager userManager;
    protected final LoginUriProvider loginUriProvider;
    protected final TemplateRenderer renderer;

    protected BaseMvcController(UserManager userManager, LoginUriProvider loginUriProvider, TemplateRenderer renderer) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
    }

    /**
     * Redirects to the login page, which returns to the requested URL (query string included) after login.
     */
    protected void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // getRequestURL leaves out the query string, so it is appended; for example, a request for
        // /admin with query id=3 gives a return URL ending in /admin?id=3.
        StringBuffer url = request.getRequestURL();
        if (request.getQueryString() != null) {
            url.append('?').append(request.getQueryString());
        }
        // URI.create throws IllegalArgumentException for a string that is not a valid URI;
        // toASCIIString percent-encodes any non-ASCII characters before the redirect.
        response.sendRedirect(loginUriProvider.getLoginUri(URI.create(url.toString())).toASCIIString());
    }
}
