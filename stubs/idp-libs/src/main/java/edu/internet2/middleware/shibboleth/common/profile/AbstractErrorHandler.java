/*
 * Stand-in for the Shibboleth IdP 2.x common library, which no registry serves: the IdP's error
 * page, a plain HTML page with the message of the throwable in the request attribute "error".
 */
package edu.internet2.middleware.shibboleth.common.profile;

import java.io.IOException;

import org.opensaml.ws.transport.http.HTTPInTransport;
import org.opensaml.ws.transport.http.HTTPOutTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractErrorHandler {

    private final Logger log = LoggerFactory.getLogger(AbstractErrorHandler.class);

    public void processRequest(HTTPInTransport inTransport, HTTPOutTransport outTransport) {
        Throwable error = (Throwable) inTransport.getAttribute("error");
        String message = error == null ? "Unknown error" : error.getMessage();
        log.error("Error page: {}", message, error);
        try {
            outTransport.setStatusCode(500);
            outTransport.setHeader("Content-Type", "text/html; charset=UTF-8");
            outTransport.getOutgoingStream().write(("<html><head><title>Error</title></head><body>"
                    + "<h1>Error</h1><p>" + message + "</p></body></html>").getBytes("UTF-8"));
        } catch (IOException e) {
            log.error("Could not write the error page", e);
        }
    }
}
