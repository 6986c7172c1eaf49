/*
 * Intercepts IdP requests and, once a user is authenticated, sends users who have not agreed to a
 * relying party's current terms of use to the consent servlet instead of continuing the chain.
 * init fetches the shared SPToUManager bean from the Spring web application context. doFilter
 * obtains the login context via PluginHelper and asks needAcceptaceOfPrincipal whether consent is
 * needed, then either redirects or calls the next filter. Requests with no login context, or with
 * an unauthenticated principal, pass straight through. Any failure while checking goes to the IdP
 * error handler rather than propagating.
 */
package jp.obtavia.shibboleth.idpplugin.sptou;

import edu.internet2.middleware.shibboleth.idp.authn.LoginContext;
import edu.internet2.middleware.shibboleth.idp.util.HttpServletHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 認証済みの利用者がSPToUに未同意の場合にSPToUServletへリダイレクトし、
 * そうでない場合は次のフィルタへ処理を渡すサーブレットフィルタ
 */
public class SPToUFilter implements Filter
{
    private final Logger logger = LoggerFactory.getLogger(SPToUFilter.class);

    /** このFilterが持つServletContext */
    private ServletContext servletContext;
    private SPToUManager manager;

    /* (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
	logger.trace("SPToUFilter initializing.");
	servletContext = filterConfig.getServletContext();

        // SPToUFilterからmanagerが利用できる用に。
        WebApplicationContext appContext =
                WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
        // getRequiredWebApplicationContext fails if no root Spring context is present, and a bean
        // named SPToUManager must exist there; the filter cannot start without both.
        manager = appContext.getBean("SPToUManager", SPToUManager.class);

	logger.info("SPToUFilter initialized.");
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
	logger.trace("SPToUFilter.doFilter().");

	HttpServletRequest req = (HttpServletRequest) request;
	HttpServletResponse resp = (HttpServletResponse) response;

	logger.debug("RequestURI: {}", req.getRequestURI());

        LoginContext loginContext = 
                PluginHelper.getLoginContext(servletContext, req);
        // Without a login context there is nothing to check, so the request falls through to the
        // rest of the chain.
        if (loginContext != null) {
            logger.debug("loginContext is available.");
            if (loginContext.isPrincipalAuthenticated()) {
                logger.info("Principal is authenticated.");
		try {
		    if (needAcceptaceOfPrincipal(loginContext)) {
			// Returning here is what stops the chain, so later filters and the target are not
			// reached before consent.
			redirectToServlet(req, resp);
			return;
		    }
		}
		catch (Throwable t) {
		    // Because Throwable is caught, even runtime errors from storage end on the IdP error
		    // page, and the chain is not continued.
		    ServletException e = new ServletException("Filter operation failed.", t);
		    PluginHelper.redirectToErrorJSP(servletContext, req, resp, e);
		    return;
		}
	    }
	    else {
		logger.debug("Principal is not authenticated.");
	    }
	}
	else {
	    logger.debug("loginContext is not available.");
	}

	logger.info("chain to next filter.");
	chain.doFilter(request, response);
    }

    /**
     * 同意済みかどうかを調べる．
     * 
     * @param loginContext 
     * @return 同意する必要がある場合にはtrue,そうでない場合にはfalse.
     */
    private boolean needAcceptaceOfPrincipal(LoginContext loginContext) throws ServletException
    {
	String relyingPartyId = loginContext.getRelyingPartyId();
	// Relying parties with no mapping entry never need consent, so storage is not touched for
	// them.
	if (!manager.hasSPToU(relyingPartyId)){
	    logger.info("Do not need to accept the terms of use {}.", relyingPartyId);
	    return false;
	}
	
	String principalName = loginContext.getPrincipalName();
	try {
	    if (!manager.isAccepted(principalName, relyingPartyId))
		return true;
	    
	    logger.info("Already accepted.");
	    return false;
	}
	catch (Throwable t) {
	    // Wraps with an empty message; doFilter wraps it once more with its own message.
	    throw new ServletException("", t);
	}
    }

    /**
     * SPToUServletへリダイレクトする．
     *  
     * @param req Shibboleth IdPからのHttpServletRequest。
     * @param resp このフィルタから返すHttpServletResponse。
     */
    private void redirectToServlet(HttpServletRequest req, HttpServletResponse resp)
    {
        // The path must match where the servlet is mapped. It is built relative to the current
        // context, so the redirect stays inside the IdP web application.
        String servletUrl = HttpServletHelper.getContextRelativeUrl(req, "/SPToU/SPToUServlet").buildURL();

        try {
            logger.trace("Redirect to {}.", servletUrl);
            resp.sendRedirect(servletUrl);
        } catch (IOException e) {
            logger.error("Error redirecting to servlet at {}.", servletUrl, e);
            // If the redirect cannot be sent, the error handler writes the response instead.
            PluginHelper.redirectToErrorJSP(servletContext, req, resp, e);
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy()
    {
    }

}
