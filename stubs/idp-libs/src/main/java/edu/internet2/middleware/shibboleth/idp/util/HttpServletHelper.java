/*
 * Stand-in for the Shibboleth IdP 2.x, which no registry serves. The host's beans come from the root
 * Spring context; a login context is bound to a browser by a cookie that names its key in the
 * storage service.
 */
package edu.internet2.middleware.shibboleth.idp.util;

import edu.internet2.middleware.shibboleth.common.profile.ProfileHandlerManager;
import edu.internet2.middleware.shibboleth.idp.authn.LoginContext;

import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.util.URLBuilder;
import org.opensaml.util.storage.StorageService;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class HttpServletHelper {

    public static final String STORAGE_SERVICE_BEAN = "shibboleth.StorageService";

    public static final String HANDLER_MANAGER_BEAN = "shibboleth.HandlerManager";

    public static final String LOGIN_CONTEXT_PARTITION = "loginContexts";

    public static final String LOGIN_CONTEXT_KEY_NAME = "_idp_authn_lc_key";

    @SuppressWarnings("unchecked")
    public static StorageService<String, LoginContext> getStorageService(ServletContext context) {
        return WebApplicationContextUtils.getRequiredWebApplicationContext(context)
                .getBean(STORAGE_SERVICE_BEAN, StorageService.class);
    }

    public static ProfileHandlerManager getProfileHandlerManager(ServletContext context) {
        return WebApplicationContextUtils.getRequiredWebApplicationContext(context)
                .getBean(HANDLER_MANAGER_BEAN, ProfileHandlerManager.class);
    }

    /** @return the login context bound to the browser that sent the request, or null */
    public static LoginContext getLoginContext(StorageService<?, ?> storageService, ServletContext context,
            HttpServletRequest request) {
        String key = getLoginContextKey(request);
        // The stored value is the LoginContext itself, read with no expiry check, whereas the IdP
        // stores it in an entry with a lifetime and ignores expired ones.
        return key == null ? null : loginContexts(storageService).get(LOGIN_CONTEXT_PARTITION, key);
    }

    public static void bindLoginContext(LoginContext loginContext, StorageService<String, LoginContext> storageService,
            ServletContext context, HttpServletRequest request, HttpServletResponse response) {
        // The ServletContext argument is ignored here, so the partition is always loginContexts,
        // whereas the IdP can read the partition name from a context parameter.
        String key = UUID.randomUUID().toString();
        storageService.put(LOGIN_CONTEXT_PARTITION, key, loginContext);
        response.addCookie(loginContextCookie(request, key, -1));
    }

    public static void unbindLoginContext(StorageService<?, ?> storageService, ServletContext context,
            HttpServletRequest request, HttpServletResponse response) {
        String key = getLoginContextKey(request);
        if (key != null) {
            loginContexts(storageService).remove(LOGIN_CONTEXT_PARTITION, key);
            response.addCookie(loginContextCookie(request, "", 0));
        }
    }

    /** @return a builder of the absolute URL of the given path of this web application */
    public static URLBuilder getContextRelativeUrl(HttpServletRequest request, String path) {
        URLBuilder builder = new URLBuilder();
        builder.setScheme(request.getScheme());
        builder.setHost(request.getServerName());
        builder.setPort(request.getServerPort());
        builder.setPath(request.getContextPath() + path);
        return builder;
    }

    @SuppressWarnings("unchecked")
    private static StorageService<String, LoginContext> loginContexts(StorageService<?, ?> storageService) {
        return (StorageService<String, LoginContext>) storageService;
    }

    private static String getLoginContextKey(HttpServletRequest request) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (LOGIN_CONTEXT_KEY_NAME.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    private static Cookie loginContextCookie(HttpServletRequest request, String value, int maxAge) {
        Cookie cookie = new Cookie(LOGIN_CONTEXT_KEY_NAME, value);
        cookie.setPath(request.getContextPath() + "/");
        cookie.setMaxAge(maxAge);
        return cookie;
    }
}
