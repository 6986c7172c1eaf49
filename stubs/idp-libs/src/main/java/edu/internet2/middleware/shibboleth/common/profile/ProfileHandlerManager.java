/* Stand-in for the Shibboleth IdP 2.x common library, which no registry serves: holds the error handler. */
package edu.internet2.middleware.shibboleth.common.profile;

public class ProfileHandlerManager {

    private AbstractErrorHandler errorHandler;

    public AbstractErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public void setErrorHandler(AbstractErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }
}
