/*
 * Serves the consent step: a GET shows the confirm page for the relying party in the current login
 * context, and a POST applies the user's answer. A missing or empty confirm parameter counts as a
 * decline, which renders the declined page and unbinds the login context. A confirm without the
 * accept parameter redisplays the confirm page. Otherwise the acceptance is recorded through
 * SPToUManager and the browser is sent back to the IdP profile handler. buildRequestToConfirmJSP
 * and buildRequestToJSP prepare the request attributes for the pages, and failures go to the IdP
 * error handler via PluginHelper.
 */
package jp.obtavia.shibboleth.idpplugin.sptou;

import edu.internet2.middleware.shibboleth.idp.authn.LoginContext;
import edu.internet2.middleware.shibboleth.idp.util.HttpServletHelper;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * SPToUFilterからリダイレクトされ、利用者にSPToUへの同意を求めるServletです。
 * 同意された場合は同意情報を記録してIdPの処理へ戻し、
 * 拒否された場合は拒否ページを表示してLoginContextを開放します。
 */
public class SPToUServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private final Logger logger = LoggerFactory.getLogger(SPToUServlet.class);
    
    private ServletContext servletContext;
    private SPToUManager manager;

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#init()
     */
    @Override
    public void init() throws ServletException
    {
	super.init();
	logger.info("SPToUServlet.init().");
	servletContext = getServletContext();

        // SPToUServletからmanagerが利用できる用に。
        WebApplicationContext appContext =
                WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
        // Same lookup as in the filter, so both share the one SPToUManager bean from the root
        // Spring context.
        manager = appContext.getBean("SPToUManager", SPToUManager.class);
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
	logger.trace("SPToUServlet.doGet().");

	// HttpServletRequestからLoginContextを取得
	LoginContext loginContext = PluginHelper.getLoginContext(servletContext, req);
	// A request that arrives without a login context, such as one that opens the servlet directly,
	// gets the IdP error page.
	if (loginContext == null) {
	    logger.error("loginContext is not available.");
	    ServletException e = new ServletException("loginContext is not available.");
	    PluginHelper.redirectToErrorJSP(servletContext, req, resp, e);
	} else {
	    logger.debug("loginContext is available.");

	    String relyingPartyId = loginContext.getRelyingPartyId();
	    logger.info("relyingParty is {}",relyingPartyId);
	    // display the confirm page.
	    try {
		// Any failure while preparing or forwarding to the confirm page is wrapped and sent to the
		// error handler.
		forwardToConfirmJSP(req, resp, relyingPartyId);
	    }
	    catch (Throwable t) {
		ServletException e = new ServletException("Forward failed.", t);
		PluginHelper.redirectToErrorJSP(servletContext, req, resp, e);
	    }
	}
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
	logger.trace("SPToUServlet.doPost().");

	// HttpServletRequestからLoginContextを取得
	LoginContext loginContext =
		PluginHelper.getLoginContext(servletContext, req);
	if (loginContext == null) {
      	    logger.error("loginContext is not available.");
      	    ServletException e = new ServletException("loginContext is not available.");
      	    PluginHelper.redirectToErrorJSP(servletContext, req, resp, e);
	} else {
	    logger.debug("loginContext is available.");

	    String principalName = loginContext.getPrincipalName();
	    String relyingPartyId = loginContext.getRelyingPartyId();

	    // start analyze.
	    String confirm = req.getParameter("confirm");
	    logger.debug("request confirm = {}", confirm);
	    String decline = req.getParameter("decline");
	    logger.debug("request decline = {}", decline);

	    // The decline parameter is only logged. What decides is whether confirm has a non-empty
	    // value, so a form posting neither one counts as a decline.
	    if (confirm == null || confirm.isEmpty()) {
		logger.debug("ToU declined. {}, {}.", principalName, relyingPartyId);
		// rebuild Request to display declined.jsp
		buildRequestToJSP(req, relyingPartyId);
		// Uses buildRequestToJSP, not the confirm variant, so no sptou or command attributes are
		// set for the declined page.
		req.getRequestDispatcher("/SPToU/SPToU-declined.jsp").forward(req, resp);
		// unbind LoginContext
		logger.info("unbind logincontext.");
		// The login context is unbound only after the declined page has been forwarded, and no
		// redirect back to the IdP follows.
		PluginHelper.unBindLoginContext(servletContext, req, resp);
	    } else {
		try {
		    // A confirm without an accept parameter shows the same page again and records nothing.
		    if (!checkAccept(req)) {
			logger.info("Redisplay the confirm page.");
			// redisplay confirm.jsp
			forwardToConfirmJSP(req, resp, relyingPartyId);
			return;
		    }
		    logger.debug("ToU accept. {}, {}.", principalName, relyingPartyId);
		    // Recorded before the redirect below, so when the IdP request comes back through the
		    // filter, isAccepted finds a matching record and lets it pass.
		    manager.accept(principalName, relyingPartyId);
		}
		catch (Throwable t) {
		    ServletException e = new ServletException("Servlet operation failed.", t);
		    PluginHelper.redirectToErrorJSP(servletContext, req, resp, e);
		    return;
		}
		// Runs only after a successful accept, since both failure paths return first.
		returnToIdP(req, resp, loginContext);
	    }
	}
    }

    /**
     * accept の再確認
     */
    private boolean checkAccept(HttpServletRequest req)
    {
	// _accept is only logged. Any accept value, even an empty string, counts as agreement, because
	// only its presence is checked.
	String _accept = req.getParameter("_accept");
	logger.debug("request _accept = {}", _accept);
	String accept = req.getParameter("accept");
	logger.debug("request accept = {}", accept);
	if (accept == null)
	    return false;

	return true;
    }

    /**
     * 同意確認ページ(SPToU-confirm.jsp)へforwardする。
     */
    private void forwardToConfirmJSP(HttpServletRequest req, HttpServletResponse resp,
	    String relyingPartyId) throws ServletException, IOException
    {
	buildRequestToConfirmJSP(req, relyingPartyId);
	// forward to SPToU-confirm.jsp
	req.getRequestDispatcher("/SPToU/SPToU-confirm.jsp").forward(req, resp);
    }

    /**
     * 同意確認ページで使う属性をリクエストに設定する。
     */
    private void buildRequestToConfirmJSP(HttpServletRequest req, String relyingPartyId)
    {
	// set the ToU in the request.
	SPToU spToU = manager.getSPToU(relyingPartyId);
	// May be null if the relying party has no mapping entry.
	req.setAttribute("sptou", spToU);

	// set preferences in the request
	Preferences preferences = new Preferences();
	// A fresh Preferences backs the form, so its accept value starts false.
	req.setAttribute("command", preferences);

	buildRequestToJSP(req, relyingPartyId);
    }

    /**
     * Sets the attributes both pages use: the relying party id, the message bundle base name, and
     * the request locale for message lookup.
     */
    private void buildRequestToJSP(HttpServletRequest req, String relyingPartyId)
    {
        // set a relying party id in the request
        req.setAttribute("relyingPartyId", relyingPartyId);

        // set message bundle
        req.setAttribute("bundle", "SPToU/terms-of-use");

        // set a locale
        req.setAttribute("locale", req.getLocale());
    }

    /**
     * accept後、IdPのプロファイルハンドラへリダイレクトする。
     * 
     * @param req Shibboleth IdPからのHttpServletRequest。
     * @param resp このサーブレットから返すHttpServletResponse。
     * @param loginContext
     */
    private void returnToIdP(HttpServletRequest req, HttpServletResponse resp,
	    LoginContext loginContext)
    {
	// The profile handler URL comes from the login context and is made context-relative, so the
	// browser returns to the IdP step that started the login.
	String profileUrl = HttpServletHelper.getContextRelativeUrl(
		req, loginContext.getProfileHandlerURL()).buildURL();

	try {
	    logger.trace("Redirect to {}.", profileUrl);
	    resp.sendRedirect(profileUrl);
	} catch (IOException ioe) {
	    logger.error("Error redirecting to profile handler at {}.", profileUrl, ioe);
	    // A failed redirect falls back to the error handler, which receives the IOException
	    // itself.
	    PluginHelper.redirectToErrorJSP(servletContext, req, resp, ioe);
	}
    }


    /* (non-Javadoc)
     * @see javax.servlet.GenericServlet#destroy()
     */
    @Override
    public void destroy()
    {
	super.destroy();
    }

}
