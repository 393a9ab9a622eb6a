/*
 * Checks the OAuth service's config lookup, plugin registration, requestor choice, authorization
 * URL building and attribute checks, all in memory without a server. Each test builds string
 * attribute maps with the attrs helper and passes them to OAuthServiceImpl, OAuthConfigRegistry or
 * OAuthRequestorRegistry. Some checks go through the service and some call the registries
 * directly. OAuthConfigRegistry is called through static methods, so a plugin that one test
 * registers can still be seen by tests that run after it.
 */
package com.vallalor.oauthservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.http.GenericUrl;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.vallalor.baserequestors.AuthorizationCodeRequestUrlWrapper;
import com.vallalor.baserequestors.BaseOAuthRequestor;
import com.vallalor.baserequestors.SalesforceOAuthRequestor;
import com.vallalor.baserequestors.SnowflakeOAuthRequestor;
import com.vallalor.config.BoxOAuthConfig;
import com.vallalor.config.OAuthConfigRegistry;
import com.vallalor.galoprequestors.GalopRequestor;
import com.vallalor.googlerequestors.GoogleDriveOAuthConfig;
import com.vallalor.googlerequestors.GoogleRequestor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

// The rules of the OAuth service that need no server.
class OAuthServiceRulesTest {
    /**
     * JUnit Jupiter makes a new test instance for each test method by default, so each test gets
     * its own service object; registry state reached through static calls is not reset this way.
     */
    private final OAuthServiceImpl m_service = new OAuthServiceImpl();

    /**
     * Reads the arguments as key, value pairs, so it needs an even count: ("class", "box") gives
     * {class=box}. A repeated key keeps its last value, because HashMap.put replaces the earlier
     * one.
     */
    static Map<String, String> attrs(String... keyValues) {
        Map<String, String> attrs = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            attrs.put(keyValues[i], keyValues[i + 1]);
        }
        return attrs;
    }

    static String pluginXml(String redirectUri, String serverUrl) {
        return "<pluginOAuthConfig><dbclass>plugin</dbclass>"
                + "<authUri>" + serverUrl + "/authorize</authUri><tokenUri>" + serverUrl + "/token</tokenUri>"
                + "<userInfoUri>" + serverUrl + "/userinfo</userInfoUri><scopes>read</scopes>"
                + "<redirectUrisDesktop>" + redirectUri + "</redirectUrisDesktop>"
                + "<accessTokenResponseMaps><entry><key>ACCESSTOKEN</key><value>access_token</value></entry>"
                + "<entry><key>REFRESHTOKEN</key><value>refresh_token</value></entry></accessTokenResponseMaps>"
                + "</pluginOAuthConfig>";
    }

    @Test
    void configsAreFoundByClassCloudFileProviderAndConfigId() {
        assertTrue(OAuthConfigRegistry.getOAuthConfig(attrs("class", "cloudfile:box")) instanceof BoxOAuthConfig);
        assertTrue(OAuthConfigRegistry.getOAuthConfig(attrs("class", "cloudfile:googledrive"))
                instanceof GoogleDriveOAuthConfig);
        // The config id joins class and oauthConfigId with a colon, yet looking up the config for
        // those same attributes below throws, because no config is registered under that id.
        assertEquals("box:tenant", OAuthConfigRegistry.getOAuthConfigId(attrs("class", "box", "oauthConfigId", "tenant")));
        assertThrows(NoSuchElementException.class,
                () -> OAuthConfigRegistry.getOAuthConfig(attrs("class", "box", "oauthConfigId", "tenant")));
        assertThrows(NoSuchElementException.class, () -> OAuthConfigRegistry.getOAuthConfig(attrs("class", "unknown")));
    }

    @Test
    void pluginConfigIsRegisteredOnlyWithALoopbackRedirect() {
        // A localhost redirect is accepted, so the plugin class then resolves to a config and to
        // the generic requestor.
        assertTrue(m_service.registerPluginOAuth("rules-plugin",
                pluginXml("http://localhost:55557/Callback", "https://plugin.example")));
        assertEquals(Arrays.asList("class", "oauth-client", "CLIENTID", "CLIENTSECRET"),
                m_service.getRequiredAttributesForAuthorizationCode(attrs("class", "rules-plugin")));
        assertSame(BaseOAuthRequestor.class,
                new OAuthRequestorRegistry().getOAuthRequestor(attrs("class", "rules-plugin")).getClass());

        // Registration returns false both for a redirect on a non-loopback host and for XML that
        // does not parse, rather than throwing. The check below shows that the rejected plugin was
        // not registered.
        assertFalse(m_service.registerPluginOAuth("rules-remote",
                pluginXml("http://plugin.example:55557/Callback", "https://plugin.example")));
        assertFalse(m_service.registerPluginOAuth("rules-broken", "<pluginOAuthConfig>"));
        assertFalse(OAuthConfigRegistry.hasOAuthConfig(attrs("class", "rules-remote")));
    }

    @Test
    void eachClassGetsItsRequestor() {
        OAuthRequestorRegistry registry = new OAuthRequestorRegistry();
        assertSame(GoogleRequestor.class, registry.getOAuthRequestor(attrs("class", "bigquery")).getClass());
        assertSame(GoogleRequestor.class, registry.getOAuthRequestor(attrs("class", "cloudfile:googledrive")).getClass());
        // The boolean second argument changes the choice for some classes. Snowflake and box get
        // GalopRequestor with true, but SnowflakeOAuthRequestor and BaseOAuthRequestor without it.
        assertSame(SalesforceOAuthRequestor.class, registry.getOAuthRequestor(attrs("class", "salesforce"), true).getClass());
        assertSame(SnowflakeOAuthRequestor.class, registry.getOAuthRequestor(attrs("class", "snowflake")).getClass());
        assertSame(GalopRequestor.class, registry.getOAuthRequestor(attrs("class", "snowflake"), true).getClass());
        assertSame(GalopRequestor.class, registry.getOAuthRequestor(attrs("class", "cloudfile:box"), true).getClass());
        assertSame(BaseOAuthRequestor.class, registry.getOAuthRequestor(attrs("class", "cloudfile:box")).getClass());
        assertThrows(IllegalArgumentException.class, () -> registry.getOAuthRequestor(attrs("class", "unknown")));
        // For box, validation returns true here even though no token attribute is given, while an
        // unknown class throws just as the requestor lookup does.
        assertTrue(m_service.validateAccessToken(attrs("class", "cloudfile:box")));
        assertThrows(IllegalArgumentException.class, () -> m_service.validateAccessToken(attrs("class", "unknown")));
    }

    @Test
    void authorizeUrlCarriesClientRedirectStateOfflineAccessAndPkce() throws Exception {
        AuthorizationCodeRequestUrlWrapper wrapper = m_service.generateAuthorizationCodeRequestUrl(
                attrs("class", "cloudfile:box", "oauth-client", "desktop", "CLIENTID", "box-client"));
        GenericUrl url = new GenericUrl(wrapper.getRequestUrlString());
        // Splitting at the first '?' removes the query string and leaves only the endpoint to
        // compare.
        assertEquals("https://account.box.com/api/oauth2/authorize", url.toURL().toString().split("\\?")[0]);
        assertEquals("box-client", url.getFirst("client_id"));
        assertEquals("code", url.getFirst("response_type"));
        assertEquals("http://localhost:55556/Callback", url.getFirst("redirect_uri"));
        assertEquals("offline", url.getFirst("access_type"));
        assertEquals("S256", url.getFirst("code_challenge_method"));
        // Recomputes the S256 challenge from the wrapper's verifier: take SHA-256 of its ASCII
        // bytes, then encode in URL-safe base64 without padding. It must equal the code_challenge
        // parameter in the URL.
        String challenge = BaseEncoding.base64Url().omitPadding().encode(
                Hashing.sha256().hashString(wrapper.getCodeVerifier(), StandardCharsets.US_ASCII).asBytes());
        assertEquals(challenge, url.getFirst("code_challenge"));
        // getFirst returns an Object, hence toString; the test only requires a state longer than
        // 20 characters.
        assertTrue(url.getFirst("state").toString().length() > 20);

        GenericUrl dropbox = new GenericUrl(m_service.generateAuthorizationCodeRequestUrl(
                attrs("class", "cloudfile:dropbox", "oauth-client", "desktop", "CLIENTID", "id")).getRequestUrlString());
        // For Dropbox, offline access is asked for through token_access_type instead of
        // access_type.
        assertEquals("offline", dropbox.getFirst("token_access_type"));
        GenericUrl google = new GenericUrl(m_service.generateAuthorizationCodeRequestUrl(
                attrs("class", "google-sheets", "oauth-client", "desktop", "CLIENTID", "id")).getRequestUrlString());
        assertEquals("consent select_account", google.getFirst("prompt"));
        GenericUrl salesforce = new GenericUrl(m_service.generateAuthorizationCodeRequestUrl(attrs("class", "salesforce",
                "oauth-client", "desktop", "CLIENTID", "id", "username", "ann@example.com")).getRequestUrlString());
        // With no instanceurl, the Salesforce URL goes to the login.salesforce.com host, and the
        // username attribute is sent as login_hint.
        assertEquals("login.salesforce.com", salesforce.getHost());
        assertEquals("ann@example.com", salesforce.getFirst("login_hint"));
    }

    @Test
    void authorizeUrlRefusesMissingAttributes() {
        IllegalArgumentException noInstance = assertThrows(IllegalArgumentException.class,
                () -> m_service.generateAuthorizationCodeRequestUrl(attrs("class", "snowflake", "oauth-client", "desktop",
                        "CLIENTID", "id")));
        // The exact text is checked, so changing the wording of the missing-attribute message
        // breaks this test.
        assertEquals("Required attribute: instanceurl is either missing or null.", noInstance.getMessage());
        // Giving instanceurl is not enough for tableau-server; these attributes still raise
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> m_service.generateAuthorizationCodeRequestUrl(attrs("class",
                "tableau-server", "oauth-client", "desktop", "CLIENTID", "id", "instanceurl", "https://server.example")));
        // For salesforce, a given instanceurl with this host is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> m_service.generateAuthorizationCodeRequestUrl(attrs("class",
                "salesforce", "oauth-client", "desktop", "CLIENTID", "id", "instanceurl", "https://evil.example")));
    }

    @Test
    void tokensFromAuthCodeNameEveryMissingParameter() {
        // A single exception names every missing parameter, each followed by a comma. The code
        // parameter is supplied here, so it must not be listed.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> m_service.getOAuthTokensFromAuthCode(attrs("code", "abc")));
        assertTrue(e.getMessage().contains("parameter: class,"), e.getMessage());
        assertTrue(e.getMessage().contains("parameter: oauth-client,"), e.getMessage());
        assertFalse(e.getMessage().contains("parameter: code,"), e.getMessage());
    }

    @Test
    void refreshKeepsTheConfigIdThatTheCallerGives() {
        // The local variable is named attrs like the helper. Java keeps methods and variables
        // apart, so the helper call in its own initializer still works. An oauthConfigId the
        // caller gives is kept, and it ends up last in the list of refresh attributes.
        List<String> attrs = OAuthConfigRegistry.getOAuthConfig(attrs("class", "snowflake"))
                .getRequiredOrExistingRefreshAttrs(attrs("class", "snowflake", "oauthConfigId", "x"));
        assertEquals(Arrays.asList("REFRESHTOKEN", "class", "oauth-client", "CLIENTID", "CLIENTSECRET", "instanceurl",
                "oauthConfigId"), attrs);
    }
}
