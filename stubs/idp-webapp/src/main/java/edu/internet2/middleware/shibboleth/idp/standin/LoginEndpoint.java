/*
 * Stand-in for the Shibboleth IdP 2.x login profile handler and its authentication, which no
 * registry serves. "?user=U&sp=ENTITYID" binds an authenticated login context of that user at that
 * SP and redirects back here; a request that comes through with a bound context completes the login
 * and unbinds it.
 */
package edu.internet2.middleware.shibboleth.idp.standin;

import edu.internet2.middleware.shibboleth.idp.authn.LoginContext;
import edu.internet2.middleware.shibboleth.idp.util.HttpServletHelper;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.util.storage.StorageService;

public class LoginEndpoint extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        StorageService<String, LoginContext> storage = HttpServletHelper.getStorageService(getServletContext());
        LoginContext loginContext = HttpServletHelper.getLoginContext(storage, getServletContext(), request);
        if (loginContext != null) {
            HttpServletHelper.unbindLoginContext(storage, getServletContext(), request, response);
            response.setContentType("text/plain; charset=UTF-8");
            response.getWriter().println("Login of " + loginContext.getPrincipalName() + " at "
                    + loginContext.getRelyingPartyId() + " completed.");
            return;
        }
        String user = request.getParameter("user");
        String sp = request.getParameter("sp");
        if (user == null || sp == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No login in progress: give ?user=...&sp=...");
            return;
        }
        loginContext = new LoginContext(sp, user, true, request.getServletPath());
        HttpServletHelper.bindLoginContext(loginContext, storage, getServletContext(), request, response);
        response.sendRedirect(HttpServletHelper.getContextRelativeUrl(request, request.getServletPath()).buildURL());
    }
}
