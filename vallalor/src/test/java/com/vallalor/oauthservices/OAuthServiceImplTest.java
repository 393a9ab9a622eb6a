package com.vallalor.oauthservices;

import static com.vallalor.oauthservices.OAuthServiceRulesTest.attrs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.http.GenericUrl;
import com.vallalor.baserequestors.AuthorizationCodeRequestUrlWrapper;
import com.vallalor.config.mockauthorizationserver.MockOAuthConfigRegistry;
import com.vallalor.galoprequestors.GalopRequestor;
import com.vallalor.googlerequestors.GoogleRequestor;
import com.vallalor.stubs.AuthorizationServerStub;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Each job of the OAuth service as its desktop caller runs it, against the stand-in
// authorization server; the test plays the user's browser.
class OAuthServiceImplTest {
    private static final PrintStream s_out = System.out;
    private static AuthorizationServerStub s_server;
    private static String s_openedUrl;

    @BeforeAll
    static void startServer() throws IOException {
        s_server = new AuthorizationServerStub(0, "ann@example.com");
        System.setProperty("oauthserver.useMockTestingAuthorizationServer", "true");
        System.setProperty("oauthserver.mockAuthorizationServerUrl", s_server.getUrl());
    }

    @AfterAll
    static void stopServer() {
        System.setOut(s_out);
        System.clearProperty("oauthserver.useMockTestingAuthorizationServer");
        s_server.stop();
    }

    // What the service prints as the address to open goes to onUrl.
    private static void whenUrlPrinted(Consumer<String> onUrl) {
        System.setOut(new PrintStream(s_out, true) {
            @Override
            public void println(String line) {
                super.println(line);
                if (line.startsWith("  http")) {
                    s_openedUrl = line.trim();
                    onUrl.accept(s_openedUrl);
                }
            }
        });
    }

    private static HttpResponse<Void> open(String url, HttpClient.Redirect redirect) {
        try {
            return HttpClient.newBuilder().followRedirects(redirect).build()
                    .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> signIn(OAuthServiceImpl service, String... keyValues) throws Exception {
        whenUrlPrinted(url -> open(url, HttpClient.Redirect.NORMAL));
        Map<String, String> attrs = attrs(keyValues);
        attrs.put("oauth-client", "desktop");
        Map<String, String> tokens = service.initialAuthorizationImpl(attrs);
        assertTrue(tokens.get("ACCESSTOKEN").length() > 20, tokens.toString());
        assertTrue(tokens.get("REFRESHTOKEN").length() > 20, tokens.toString());
        assertEquals("3600", tokens.get("access-token-expires-in"));
        return tokens;
    }

    @Test
    void interactiveSignInReturnsEachProvidersTokens() throws Exception {
        OAuthServiceImpl service = new OAuthServiceImpl();
        assertEquals(Set.of("ACCESSTOKEN", "REFRESHTOKEN", "access-token-expires-in"),
                signIn(service, "class", "cloudfile:box").keySet());
        signIn(service, "class", "bigquery");
        assertInstanceOf(GoogleRequestor.class, OAuthServiceImpl.s_requestor);

        Map<String, String> salesforce = signIn(service, "class", "salesforce");
        assertEquals(s_server.getUrl(), salesforce.get("instanceurl"));
        assertEquals(s_server.getUrl() + "/userinfo", salesforce.get("identityurl"));
        assertEquals("127.0.0.1", salesforce.get("server"));
        assertEquals(MockOAuthConfigRegistry.MOCK_CLIENT_ID, salesforce.get("CLIENTID"));

        Map<String, String> snowflake = signIn(service, "class", "snowflake", "instanceurl", "https://acct.example");
        assertEquals("ann@example.com", snowflake.get("username"));
        snowflake.put("class", "snowflake");
        assertEquals("ann@example.com", service.getOAuthUsername(snowflake));

        signIn(service, "class", "tableau-server", "instanceurl", "https://server.example", "device_id", "d1",
                "device_name", "laptop");
        assertTrue(s_openedUrl.contains("device_id=d1"), s_openedUrl);
        assertThrows(IllegalArgumentException.class, () -> signIn(service, "class", "tableau-server",
                "instanceurl", "https://server.example", "device_name", "laptop"));
    }

    @Test
    void cancelEndsAPendingSignInAndIsRefusedWithNone() {
        OAuthServiceImpl service = new OAuthServiceImpl();
        OAuthServiceImpl.s_requestor = null;
        assertThrows(IllegalStateException.class, service::cancelLoginRequest);

        whenUrlPrinted(url -> service.cancelLoginRequest());
        IOException e = assertThrows(IOException.class,
                () -> service.initialAuthorizationImpl(attrs("class", "cloudfile:box", "oauth-client", "desktop")));
        assertEquals("The authorization request was cancelled.", e.getMessage());
    }

    @Test
    void codeFromAGeneratedUrlIsExchangedWithItsVerifier() throws Exception {
        OAuthServiceImpl service = new OAuthServiceImpl();
        Map<String, String> attrs = attrs("class", "cloudfile:box", "oauth-client", "desktop");
        AuthorizationCodeRequestUrlWrapper url = service.generateAuthorizationCodeRequestUrl(attrs);
        String callback = open(url.getRequestUrlString(), HttpClient.Redirect.NEVER).headers()
                .firstValue("Location").get();
        attrs.put("code", (String) new GenericUrl(callback).getFirst("code"));
        attrs.put("code_verifier", url.getCodeVerifier());
        assertEquals(Set.of("ACCESSTOKEN", "REFRESHTOKEN", "access-token-expires-in"),
                service.getOAuthTokensFromAuthCode(attrs).keySet());
    }

    @Test
    void usernameComesFromUserInfoAfterOneRefreshWhenTheTokenIsRefused() throws Exception {
        OAuthServiceImpl service = new OAuthServiceImpl();
        Map<String, String> box = signIn(service, "class", "cloudfile:box");
        box.putAll(attrs("class", "cloudfile:box", "oauth-client", "desktop"));
        assertEquals("ann@example.com", service.getOAuthUsername(box));
        box.put("ACCESSTOKEN", "unknown");
        assertEquals("ann@example.com", service.getOAuthUsername(box));

        Map<String, String> salesforce = signIn(service, "class", "salesforce");
        salesforce.put("class", "salesforce");
        assertEquals("ann@example.com", service.getOAuthUsername(salesforce));
    }

    @Test
    void refreshGivesANewAccessToken() throws Exception {
        OAuthServiceImpl service = new OAuthServiceImpl();
        Map<String, String> tokens = signIn(service, "class", "cloudfile:onedrive");
        Map<String, String> refreshed = service.refreshToken(attrs("class", "cloudfile:onedrive",
                "oauth-client", "desktop", "REFRESHTOKEN", tokens.get("REFRESHTOKEN")));
        assertNotEquals(tokens.get("ACCESSTOKEN"), refreshed.get("ACCESSTOKEN"));
        assertTrue(refreshed.containsKey("REFRESHTOKEN"));
    }

    @Test
    void registeredPluginSignsIn() throws Exception {
        OAuthServiceImpl service = new OAuthServiceImpl();
        assertTrue(service.registerPluginOAuth("e2e-plugin",
                OAuthServiceRulesTest.pluginXml("http://localhost:55557/Callback", s_server.getUrl())));
        assertEquals(Set.of("ACCESSTOKEN", "REFRESHTOKEN", "access-token-expires-in"), signIn(service,
                "class", "e2e-plugin", "CLIENTID", "plugin-client", "CLIENTSECRET", "secret").keySet());
    }

    @Test
    void serviceAccountKeyIsExchangedForAnAccessToken() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String privateKey = "-----BEGIN PRIVATE KEY-----\\n"
                + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\\n-----END PRIVATE KEY-----\\n";
        String key = String.format("{\"type\":\"service_account\",\"client_email\":\"robot@example.com\","
                + "\"client_id\":\"1\",\"private_key_id\":\"k1\",\"private_key\":\"%s\",\"token_uri\":\"%s/token\"}",
                privateKey, s_server.getUrl());
        OAuthServiceImpl service = new OAuthServiceImpl();
        Map<String, String> token = service.getAccessTokenFromServiceAccount(attrs("class", "bigquery", "CLIENTSECRET", key));
        assertTrue(token.get("ACCESSTOKEN").length() > 20, token.toString());
        assertTrue(Integer.parseInt(token.get("access-token-expires-in")) > 3500, token.toString());
        assertThrows(IllegalArgumentException.class,
                () -> service.getAccessTokenFromServiceAccount(attrs("class", "google-sheets", "CLIENTSECRET", key)));
    }

    @Test
    void galopSignsInAndRefreshesTheClassesItIsGiven() throws Exception {
        System.setProperty("oauthserver.galopUrl", s_server.getUrl() + "/galop");
        System.setProperty("oauthserver.useGalop", "onedrive, box");
        try {
            OAuthServiceImpl service = new OAuthServiceImpl();
            Map<String, String> tokens = signIn(service, "class", "cloudfile:box");
            assertInstanceOf(GalopRequestor.class, OAuthServiceImpl.s_requestor);
            assertTrue(s_openedUrl.startsWith(s_server.getUrl() + "/galop/box/authorize?"), s_openedUrl);
            assertTrue(s_openedUrl.contains("client_id=desktop"), s_openedUrl);
            assertEquals(Set.of("ACCESSTOKEN", "REFRESHTOKEN", "access-token-expires-in"), service.refreshToken(
                    attrs("class", "cloudfile:box", "oauth-client", "desktop", "REFRESHTOKEN", tokens.get("REFRESHTOKEN")))
                    .keySet());
            signIn(service, "class", "cloudfile:dropbox");
            assertTrue(s_openedUrl.startsWith(s_server.getUrl() + "/authorize?"), s_openedUrl);

            System.setProperty("oauthserver.forceGalop", "true");
            signIn(new OAuthServiceImpl(), "class", "cloudfile:dropbox");
            assertTrue(s_openedUrl.startsWith(s_server.getUrl() + "/galop/dropbox/authorize?"), s_openedUrl);
        } finally {
            System.setProperty("oauthserver.useGalop", "none");
            System.clearProperty("oauthserver.forceGalop");
            new OAuthServiceImpl();
        }
    }
}
