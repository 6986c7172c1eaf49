/*
 * Stand-in for the Shibboleth IdP 2.x web application, which no registry serves: hands a SOAP
 * request to the profile handler bean that the init parameter "handler" names.
 */
package edu.internet2.middleware.shibboleth.idp.standin;

import edu.internet2.middleware.shibboleth.common.profile.ProfileException;
import edu.internet2.middleware.shibboleth.idp.profile.AbstractSAMLProfileHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class AttributeQueryEndpoint extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The handler is picked by this servlet's init parameter, whereas the IdP's dispatcher
        // servlet asks its handler manager for the handler mapped to the request path.
        AbstractSAMLProfileHandler handler = WebApplicationContextUtils
                .getRequiredWebApplicationContext(getServletContext())
                .getBean(getInitParameter("handler"), AbstractSAMLProfileHandler.class);
        try {
            handler.processRequest(new HttpServletRequestAdapter(request),
                    new HttpServletResponseAdapter(response, request.isSecure()));
        } catch (ProfileException e) {
            throw new ServletException(e);
        }
    }
}
