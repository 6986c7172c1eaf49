/*
 * Loads both handler beans from handler.xml, with the uApprove configuration pointed at the sample
 * properties, and drives them through mock servlet requests carrying the sample SOAP attribute
 * queries. Each test alters the sample query with regex replacements (user, issuer, name format,
 * removing the name, adding an attribute) or points the configuration at a missing file. It then
 * reads status codes and attribute names out of the response XML with regular expressions, so the
 * assertions depend on the element and attribute spellings those patterns expect.
 */
package jp.obtavia.shibboleth.idp.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.SWITCH.aai.uApprove.components.ConfigurationManager;

import edu.internet2.middleware.shibboleth.idp.profile.AbstractSAMLProfileHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.NameID;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The handlers as the stand-in IdP declares them (its handler.xml, with this plug-in's namespace),
 * queried with its sample SOAP requests and consent records.
 */
public class AttributeQueryUApproveProfileHandlerTest {

    /**
     * A relative path, so the tests must run from the directory that contains stubs/.
     */
    private static final String WEB_INF = "stubs/idp-webapp/src/main/webapp/WEB-INF/";

    /** The transient name identifier format, by SAML version. */
    private static final String[] TRANSIENT = { null,
            jp.obtavia.shibboleth.idp.profile.saml1.AttributeQueryUApproveProfileHandler.TRANSIENT, NameID.TRANSIENT };

    private static FileSystemXmlApplicationContext handlers;

    /**
     * The configuration property is set before the handler context is built, and the context is
     * built once and shared by every test.
     */
    @BeforeClass
    public static void loadHandlers() {
        System.setProperty(ConfigurationManager.CONFIG_FILE_PROPERTY, WEB_INF + "uApprove.properties");
        handlers = new FileSystemXmlApplicationContext(WEB_INF + "handler.xml");
    }

    /**
     * Two tests redirect the property to a missing file; resetting it after each test keeps the
     * others reading the sample consent records whatever the run order.
     */
    @After
    public void restoreConsentStore() {
        System.setProperty(ConfigurationManager.CONFIG_FILE_PROPERTY, WEB_INF + "uApprove.properties");
    }

    @Test
    public void namespaceDeclaresBothHandlers() {
        assertTrue(handlers.getBean("SAML2AttributeQueryUApprove")
                instanceof jp.obtavia.shibboleth.idp.profile.saml2.AttributeQueryUApproveProfileHandler);
        assertTrue(handlers.getBean("SAML1AttributeQueryUApprove")
                instanceof jp.obtavia.shibboleth.idp.profile.saml1.AttributeQueryUApproveProfileHandler);
    }

    @Test
    public void saml2QueryOfGloballyConsentingUserReleasesAllAttributes() throws Exception {
        String response = query(2);
        assertEquals(Arrays.asList("Success"), statusCodes(response));
        assertEquals(Arrays.asList("eduPersonAffiliation", "mail"), attributes(response));
    }

    @Test
    public void saml1QueryOfGloballyConsentingUserReleasesAllAttributes() throws Exception {
        String response = query(1);
        assertEquals(Arrays.asList("Success"), statusCodes(response));
        assertEquals(Arrays.asList("eduPersonAffiliation", "mail"), attributes(response));
    }

    @Test
    public void consentModesDecideTheReleasedAttributes() throws Exception {
        for (int version = 1; version <= 2; version++) {
            // carol is in check-always mode, so the query succeeds but releases nothing.
            String checkAlways = query(version, ">alice<", ">carol<");
            assertEquals(Arrays.asList("Success"), statusCodes(checkAlways));
            assertEquals(Collections.emptyList(), attributes(checkAlways));
            // bob approved mail, and an eduPersonAffiliation whose values have changed since; never cn.
            assertEquals(Arrays.asList("mail"), attributes(query(version, ">alice<", ">bob<")));
        }
    }

    @Test
    public void transientNameReleasesAllAttributesWithoutConsentLookup() throws Exception {
        // The missing configuration shows the transient path never opens storage: a lookup would
        // produce the Responder failure instead. carol is check-always, yet mail is still
        // released.
        System.setProperty(ConfigurationManager.CONFIG_FILE_PROPERTY, "missing.properties");
        for (int version = 1; version <= 2; version++) {
            String response = query(version, ">alice<", ">carol<",
                    "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", TRANSIENT[version]);
            assertEquals(Arrays.asList("Success"), statusCodes(response));
            assertEquals(Arrays.asList("mail"), attributes(response));
        }
    }

    @Test
    public void failedRequestsGetErrorStatusAndNoAttribute() throws Exception {
        for (int version = 1; version <= 2; version++) {
            // The sp3 issuer has no attribute query profile, giving a nested
            // Responder/RequestDenied status; the second pattern removes the whole NameIdentifier
            // or NameID element, and only the top-level code is checked.
            String denied = query(version, "sp1", "sp3");
            assertEquals(Arrays.asList("Responder", "RequestDenied"), statusCodes(denied));
            assertEquals(Collections.emptyList(), attributes(denied));
            String noName = query(version, "<saml:NameI[^<]*</saml:NameI\\w*>", "");
            assertEquals("Responder", statusCodes(noName).get(0));
        }
        // SAML 2 only: naming an attribute in the query is refused as unsupported.
        String named = query(2, "</saml:Subject>", "</saml:Subject><saml:Attribute Name=\"mail\"/>");
        assertEquals(Arrays.asList("Responder", "RequestUnsupported"), statusCodes(named));
    }

    @Test
    public void failingConsentStoreGivesResponderStatus() throws Exception {
        // With no configuration file, the consent lookup for the non-transient sample query fails.
        System.setProperty(ConfigurationManager.CONFIG_FILE_PROPERTY, "missing.properties");
        for (int version = 1; version <= 2; version++) {
            String response = query(version);
            assertEquals(Arrays.asList("Responder"), statusCodes(response));
            assertTrue(response.contains("Loginfo access failed."));
            assertEquals(Collections.emptyList(), attributes(response));
        }
    }

    /** Posts the sample query of the SAML version, each regex of a pair replaced by the other, and returns the response. */
    private String query(int version, String... replacements) throws Exception {
        // Replacements are applied in pairs through replaceAll, so they must come in an even count
        // and the second of each pair follows replacement-string rules for $ and backslash.
        String soap = new String(Files.readAllBytes(Paths.get("stubs/idp-webapp/samples/saml" + version + "-query.xml")),
                StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            soap = soap.replaceAll(replacements[i], replacements[i + 1]);
        }
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/profile/SAML" + version + "/SOAP/AttributeQuery");
        request.setContentType("text/xml");
        request.setContent(soap.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The bean name built from the version matches the IDs asserted in
        // namespaceDeclaresBothHandlers.
        handlers.getBean("SAML" + version + "AttributeQueryUApprove", AbstractSAMLProfileHandler.class)
                .processRequest(new HttpServletRequestAdapter(request), new HttpServletResponseAdapter(response, false));
        return response.getContentAsString();
    }

    private static List<String> statusCodes(String response) {
        // Keeps only the part after the last colon, so
        // Value="urn:oasis:names:tc:SAML:2.0:status:Success" and Value="samlp:Success" both give
        // Success; nested codes come out outer first.
        return matches("StatusCode Value=\"(?:[^\"]*:)?([^\":]+)\"", response);
    }

    private static List<String> attributes(String response) {
        // Matches SAML 1's Attribute AttributeName="mail" as well as SAML 2's Attribute
        // Name="mail".
        return matches("Attribute (?:Attribute)?Name=\"([^\"]+)\"", response);
    }

    private static List<String> matches(String regex, String text) {
        // Collects group 1 of each match in document order, giving an empty list when nothing
        // matches.
        List<String> found = new ArrayList<String>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) {
            found.add(matcher.group(1));
        }
        return found;
    }
}
