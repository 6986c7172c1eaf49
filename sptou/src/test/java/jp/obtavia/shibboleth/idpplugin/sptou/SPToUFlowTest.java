/*
 * Runs SPToUFilter and SPToUServlet against mock requests inside a Spring web context loaded from
 * the host's idp.xml, and checks acceptances both through their redirects and forwards and
 * directly through a JDBCStorage over the same data source. Each test binds a login context with
 * login(), which hands back a cookie; sending that cookie is what carries one login from the
 * filter at the SSO path to the servlet's GET and POST. deploy() builds a new context and new
 * filter and servlet before every test, and undeploy() closes the context afterwards.
 */
package jp.obtavia.shibboleth.idpplugin.sptou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.internet2.middleware.shibboleth.idp.authn.LoginContext;
import edu.internet2.middleware.shibboleth.idp.util.HttpServletHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.xml.sax.SAXException;

/**
 * The filter and the servlet as the container calls them, in the stand-in IdP's root context with the
 * beans, statements, schema and mapping that this plug-in ships.
 */
public class SPToUFlowTest
{
    private static final String SP_WITH_TERMS = "https://sp1.example.org/shibboleth";
    private static final String SP_WITHOUT_TERMS = "https://sp2.example.org/shibboleth";
    private static final String LOGIN_PATH = "/profile/SAML2/Redirect/SSO";

    private final MockServletContext servletContext = new MockServletContext();
    private XmlWebApplicationContext appContext;
    private SPToUFilter filter;
    private SPToUServlet servlet;

    @Before
    public void deploy() throws Exception {
	// The context is refreshed and stored as the root web application context before init is
	// called, so anything the filter or servlet looks up through the servlet context during init
	// is already there.
	appContext = new XmlWebApplicationContext();
	appContext.setServletContext(servletContext);
	appContext.setConfigLocation("file:stubs/idp-webapp/src/main/webapp/WEB-INF/idp.xml");
	appContext.refresh();
	servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, appContext);
	filter = new SPToUFilter();
	filter.init(new MockFilterConfig(servletContext));
	servlet = new SPToUServlet();
	servlet.init(new MockServletConfig(servletContext));
    }

    @After
    public void undeploy() {
	appContext.close();
    }

    @Test
    public void filterSendsUserWithoutAcceptanceToServlet() throws Exception {
	MockFilterChain chain = new MockFilterChain();
	MockHttpServletResponse response = filter(login("alice", SP_WITH_TERMS), chain);
	// A user with no acceptance for an SP that has terms is redirected to the servlet, and the
	// chain is never called, so the mock chain records no request.
	assertTrue(response.getRedirectedUrl().endsWith("/SPToU/SPToUServlet"));
	assertNull(chain.getRequest());
    }

    @Test
    public void filterLetsOtherRequestsGoOnAndFailuresEndOnErrorPage() throws Exception {
	MockFilterChain chain = new MockFilterChain();
	// An SP with no terms and a request with no login cookie both pass straight on down the chain.
	filter(login("alice", SP_WITHOUT_TERMS), chain);
	assertNotNull(chain.getRequest());
	chain = new MockFilterChain();
	filter(null, chain);
	assertNotNull(chain.getRequest());

	// With the acceptance table gone the lookup fails, and the filter must answer 500 with its
	// error message instead of letting the request through.
	new JdbcTemplate(appContext.getBean(DataSource.class)).execute("DROP TABLE sptou_acceptance");
	chain = new MockFilterChain();
	MockHttpServletResponse response = filter(login("alice", SP_WITH_TERMS), chain);
	assertNull(chain.getRequest());
	assertEquals(500, response.getStatus());
	assertTrue(response.getContentAsString().contains("Filter operation failed."));
    }

    @Test
    public void servletShowsConfirmPage() throws Exception {
	MockHttpServletRequest request = request("GET", "/SPToU/SPToUServlet", login("alice", SP_WITH_TERMS));
	MockHttpServletResponse response = new MockHttpServletResponse();
	servlet.service(request, response);
	assertEquals("/SPToU/SPToU-confirm.jsp", response.getForwardedUrl());
	// The confirm page gets the terms from the mapping (version 1.0), the relying party, the
	// message bundle name and a fresh Preferences whose accept is false.
	assertEquals("1.0", ((SPToU) request.getAttribute("sptou")).getVersion());
	assertEquals(SP_WITH_TERMS, request.getAttribute("relyingPartyId"));
	assertEquals("SPToU/terms-of-use", request.getAttribute("bundle"));
	assertFalse(((Preferences) request.getAttribute("command")).getAccept());

	response = new MockHttpServletResponse();
	// Without the cookie there is no login context, so the servlet cannot show terms and ends on
	// the error page.
	servlet.service(request("GET", "/SPToU/SPToUServlet", null), response);
	assertEquals(500, response.getStatus());
	assertTrue(response.getContentAsString().contains("loginContext is not available."));
    }

    @Test
    public void acceptanceIsRecordedAndLoginGoesOn() throws Exception {
	Cookie login = login("alice", SP_WITH_TERMS);
	// Parameters mimic the form: the confirm button, the ticked box, and the "_accept" marker that
	// in Spring data binding makes an absent box bind as false.
	MockHttpServletResponse response = post(login, "confirm", "Confirm", "accept", "true", "_accept", "on");
	// After storing the acceptance the servlet resumes the login at the context's profile handler
	// URL, here LOGIN_PATH.
	assertTrue(response.getRedirectedUrl().endsWith(LOGIN_PATH));
	MockFilterChain chain = new MockFilterChain();
	filter(login, chain);
	assertNotNull(chain.getRequest());
    }

    @Test
    public void acceptanceOfChangedTermsUpdatesTheRecord() throws Exception {
	JDBCStorage storage = storage();
	// A record for version 0.9 does not match the mapped 1.0 terms, so the filter still sends the
	// user to confirm.
	storage.addEntry("alice", SP_WITH_TERMS, new SPToU("0.9", "Older terms."));
	Cookie login = login("alice", SP_WITH_TERMS);
	MockFilterChain chain = new MockFilterChain();
	assertTrue(filter(login, chain).getRedirectedUrl().endsWith("/SPToU/SPToUServlet"));

	post(login, "confirm", "Confirm", "accept", "true", "_accept", "on");
	// Confirming 1.0 replaces the 0.9 record in place: the version reads 1.0 and the table holds
	// one row, not two.
	assertEquals("1.0", storage.getAcceptance("alice", SP_WITH_TERMS).getVersion());
	assertEquals(1, new JdbcTemplate(appContext.getBean(DataSource.class))
		.queryForInt("SELECT COUNT(*) FROM sptou_acceptance"));
    }

    @Test
    public void confirmWithoutAcceptShowsPageAgainAndStoresNothing() throws Exception {
	// Only the "_accept" marker is sent, so accept binds as false and confirm re-shows the page
	// without storing.
	MockHttpServletResponse response = post(login("alice", SP_WITH_TERMS), "confirm", "Confirm", "_accept", "on");
	assertEquals("/SPToU/SPToU-confirm.jsp", response.getForwardedUrl());
	assertNull(storage().getAcceptance("alice", SP_WITH_TERMS));
    }

    @Test
    public void declineShowsDeclinedPageAndUnbindsLogin() throws Exception {
	Cookie login = login("alice", SP_WITH_TERMS);
	MockHttpServletResponse response = post(login, "decline", "Decline", "_accept", "on");
	assertEquals("/SPToU/SPToU-declined.jsp", response.getForwardedUrl());
	// Declining unbinds the login context, so the same cookie no longer finds it.
	assertNull(HttpServletHelper.getLoginContext(HttpServletHelper.getStorageService(servletContext),
		servletContext, request("GET", LOGIN_PATH, login)));
	assertNull(storage().getAcceptance("alice", SP_WITH_TERMS));
    }

    @Test
    public void onlyTheSameVersionAndTextAreAccepted() {
	SPToUAcceptance acceptance = new SPToUAcceptance();
	acceptance.setVersion("1.0");
	acceptance.setText("Terms.");
	// Acceptance needs both version and text equal: changing either one ("1.1", or another text)
	// makes it false.
	assertTrue(acceptance.accepted(new SPToU("1.0", "Terms.")));
	assertFalse(acceptance.accepted(new SPToU("1.1", "Terms.")));
	assertFalse(acceptance.accepted(new SPToU("1.0", "Changed terms.")));
    }

    @Test
    public void mappingSkipsIncompleteAndDuplicateEntriesAndRejectsMalformedTerms() throws Exception {
	String terms = "sptou/src/main/conf/sptou-sample.xml";
	// sp.1 maps A completely; sp.2 has no ToU and sp.4 no entityID, so both are skipped; sp.3
	// names A again, so the set still holds one id, and B has no entry.
	SPToUMapping mapping = mapping("sp.1.entityID=A\nsp.1.ToU=" + terms + "\nsp.2.entityID=B\n"
		+ "sp.3.entityID=A\nsp.3.ToU=" + terms + "\nsp.4.ToU=" + terms + "\n");
	mapping.initialize();
	assertEquals(1, mapping.getRelyingPartyIDSet().size());
	assertEquals("1.0", mapping.getSpToU("A").getVersion());
	assertFalse(mapping.hasEntry("B"));

	File malformed = File.createTempFile("sptou", ".xml");
	malformed.deleteOnExit();
	// The root and text elements are left unclosed, so parsing fails and initialize passes the
	// SAXException on.
	Files.write(malformed.toPath(), "<ToU><version>1.0</version>".getBytes(StandardCharsets.UTF_8));
	try {
	    mapping("sp.1.entityID=A\nsp.1.ToU=" + malformed.getPath() + "\n").initialize();
	    fail("SAXException expected");
	} catch (SAXException expected) {
	}
    }

    private SPToUMapping mapping(String properties) throws Exception {
	File file = File.createTempFile("sptou-mapping", ".properties");
	file.deleteOnExit();
	Files.write(file.toPath(), properties.getBytes(StandardCharsets.UTF_8));
	// instantiateClass makes the no-arg constructor accessible before calling it, so this works
	// whatever that constructor's visibility.
	SPToUMapping mapping = BeanUtils.instantiateClass(SPToUMapping.class);
	mapping.setPropertyfile(file.getPath());
	return mapping;
    }

    private JDBCStorage storage() {
	// Data source and statements file are set before initialize, which is called last.
	JDBCStorage storage = new JDBCStorage();
	storage.setDataSource(appContext.getBean(DataSource.class));
	storage.setSqlStatements("sptou/src/main/conf/sptou-sql.properties");
	storage.initialize();
	return storage;
    }

    /** Binds an authenticated login context as the IdP's login handler does, and returns its cookie. */
    private Cookie login(String user, String relyingPartyId) {
	MockHttpServletResponse response = new MockHttpServletResponse();
	// The context is marked authenticated and resumes at LOGIN_PATH; binding writes a cookie to
	// the throwaway response, and later requests present that cookie to find the same context
	// again.
	HttpServletHelper.bindLoginContext(new LoginContext(relyingPartyId, user, true, LOGIN_PATH),
		HttpServletHelper.getStorageService(servletContext), servletContext, new MockHttpServletRequest(), response);
	return response.getCookies()[0];
    }

    private MockHttpServletRequest request(String method, String uri, Cookie login) {
	MockHttpServletRequest request = new MockHttpServletRequest(servletContext, method, uri);
	if (login != null) {
	    request.setCookies(login);
	}
	return request;
    }

    private MockHttpServletResponse filter(Cookie login, MockFilterChain chain) throws Exception {
	MockHttpServletResponse response = new MockHttpServletResponse();
	// Every filtered request is a GET to the SSO path, the path the filter guards.
	filter.doFilter(request("GET", LOGIN_PATH, login), response, chain);
	return response;
    }

    private MockHttpServletResponse post(Cookie login, String... parameters) throws Exception {
	MockHttpServletRequest request = request("POST", "/SPToU/SPToUServlet", login);
	// Parameters come in name, value pairs; an odd count makes parameters[i + 1] throw
	// ArrayIndexOutOfBoundsException.
	for (int i = 0; i < parameters.length; i += 2) {
	    request.addParameter(parameters[i], parameters[i + 1]);
	}
	MockHttpServletResponse response = new MockHttpServletResponse();
	servlet.service(request, response);
	return response;
    }
}
