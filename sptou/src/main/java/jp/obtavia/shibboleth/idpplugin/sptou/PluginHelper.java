/*
 * Groups static, package-level helpers that the filter and servlet share for reaching Shibboleth
 * IdP state held on the servlet context. Each method looks up the IdP storage service from that
 * context and passes it to HttpServletHelper. As a result, login context lookup, unbinding and
 * error handling all go through the IdP's own services.
 */
package jp.obtavia.shibboleth.idpplugin.sptou;

import edu.internet2.middleware.shibboleth.common.profile.AbstractErrorHandler;
import edu.internet2.middleware.shibboleth.idp.authn.LoginContext;
import edu.internet2.middleware.shibboleth.idp.util.HttpServletHelper;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.util.storage.StorageService;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;

/*
 * 各フィルタやサーブレットで共通して用いるメソッドを定義しているクラス。
 */
public class PluginHelper
{
    /**
     * HttpServletRequestからLoginContextを取得する。
     * 
     * @param servletContext このサーブレットのServletContext。
     * @param request Shibboleth IdPからのHttpServletRequest。
     * @return HttpServletRequestから取得したLoginContext。
     */
    static LoginContext getLoginContext(ServletContext servletContext, HttpServletRequest request)
    {
        StorageService<?, ?> storageService =
                HttpServletHelper.getStorageService(servletContext);
        // Returns whatever the IdP has bound for this request, which may be null; both callers
        // check for that.
        return HttpServletHelper.getLoginContext(storageService, servletContext, request);
    }

    /**
     * LoginContextを開放する。
     * 
     * @param servletContext このサーブレットのServletContext。
     * @param req Shibboleth IdPからのHttpServletRequest。
     * @param resp このServletから返すHttpServletResponse。
     */
    static void unBindLoginContext(ServletContext servletContext,
            HttpServletRequest req, HttpServletResponse resp)
    {
        StorageService<?, ?> storageService =
                HttpServletHelper.getStorageService(servletContext);
        HttpServletHelper.unbindLoginContext(storageService, servletContext, req, resp);
    }

    /**
     * 指定されたExceptionをリクエストに設定し、IdPのエラーハンドラに処理させる。
     * 
     * @param servletContext このサーブレットのServletContext。
     * @param req Shibboleth IdPからのHttpServletRequest。
     * @param resp このServletから返すHttpServletResponse。
     * @param e エラーページに表示するException。
     */
    static void redirectToErrorJSP(ServletContext servletContext,
            HttpServletRequest req, HttpServletResponse resp, Throwable e)
    {
        HttpServletRequestAdapter adapter =  new HttpServletRequestAdapter(req);
        // isSecure is passed so the adapter reflects whether the original request came over a
        // secure transport.
        HttpServletResponseAdapter responseAdapter =
                new HttpServletResponseAdapter(resp, req.isSecure());
        AbstractErrorHandler errorHandler =
                HttpServletHelper.getProfileHandlerManager(servletContext).getErrorHandler();

	// The throwable is stored under the name error before the handler runs, so whatever the
	// handler renders can find it on the request. The response is produced by the IdP error
	// handler through the adapters, and no HTTP redirect is sent.
	req.setAttribute("error", e);
        errorHandler.processRequest(adapter, responseAdapter);
    }

}
