/*
 * Runs the OAuth 2.0 authorization code flow and the token calls around it, taking every endpoint
 * and client credential from a config looked up from the caller's attribute map. getOAuthTokens
 * starts a local receiver on the config's first redirect uri, opens the browser on an authorize
 * url carrying a PKCE challenge, waits for the code on a worker thread, and then hands the code
 * and its verifier to getOAuthTokensFromAuthCode. Each token response is tagged with its grant
 * type and reduced to the keys the config asks for under that grant. The waiting receiver sits in
 * a volatile field so that cancelLogin, called from another thread, can stop it. Subclasses adjust
 * behaviour through the protected hooks, chiefly getOAuthConfig and createOAuthRequestUri.
 */
package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.jetty.auth.oauth2.LocalServerReceiver;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.io.BaseEncoding;
import com.vallalor.config.OAuthConfigRegistry;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.interfaces.IOAuthRequestor;
import com.vallalor.utils.constants.Capabilities;
import com.vallalor.utils.constants.OAuthConstants;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// The OAuth 2.0 authorization code flow with PKCE, as a desktop client, for the providers that
// need nothing beyond the standard.
public class BaseOAuthRequestor implements IOAuthRequestor {
  private static final Logger LOGGER = LoggerFactory.getLogger(BaseOAuthRequestor.class);
  /**
   * One transport is shared by every token and user info request made by this class and its
   * subclasses.
   */
  protected static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
  protected static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
  // How long the interactive sign-in waits for the browser to come back with the code
  private static final long LOGIN_TIMEOUT_SECONDS = 300;
  /**
   * Tried in this order: the first key whose value in the user info JSON is not null gives the
   * name, and the literal username key is the last resort.
   */
  private static final String[] USERNAME_KEYS = new String[] {
      OAuthConstants.HTTP_RESPONSE_EMAIL, OAuthConstants.HTTP_RESPONSE_PREFERRED_USERNAME,
      OAuthConstants.HTTP_RESPONSE_LOGIN, OAuthConstants.HTTP_RESPONSE_USER_PRINCIPLE_NAME, "username",
  };
  private static final SecureRandom s_random = new SecureRandom();

  /**
   * Set only while getOAuthTokens waits for a code and cleared in its finally block. It is
   * volatile so that cancelLogin on another thread sees the current receiver.
   */
  private volatile LocalServerReceiver m_receiver;

  protected IOAuthConfig getOAuthConfig(Map<String, String> providedAttrs) {
    return OAuthConfigRegistry.getOAuthConfig(providedAttrs);
  }

  // Listens on the desktop redirect uri, sends the user's browser to the authorize url, and
  // exchanges the code that the browser brings back.
  @Override
  public Map<String, String> getOAuthTokens(Map<String, String> providedAttrs) throws IOException {
    final IOAuthConfig oauthConfig = getOAuthConfig(providedAttrs);
    final String redirectUri = getRedirectUri(providedAttrs, oauthConfig);
    // A redirect uri that is not a valid URL throws MalformedURLException, an IOException, before
    // anything starts listening.
    final URL redirectUrl = new URL(redirectUri);
    // The receiver listens on the host, port and path of the redirect uri, so the provider's
    // redirect lands on it.
    LocalServerReceiver receiver = new LocalServerReceiver.Builder().setHost(redirectUrl.getHost())
        .setPort(redirectUrl.getPort()).setCallbackPath(redirectUrl.getPath()).build();
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      // getRedirectUri starts the receiver's server. It runs before the browser opens, so the
      // callback has a listener, and before m_receiver is set, so cancelLogin never stops a
      // receiver that has not started.
      receiver.getRedirectUri();
      m_receiver = receiver;
      AuthorizationCodeRequestUrlWrapper url =
          createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, redirectUri);
      AuthorizationCodeInstalledApp.browse(url.getRequestUrlString());
      final String authCode =
          executor.submit(receiver::waitForCode).get(LOGIN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      // waitForCode returns null when stop releases it before any code arrives, which is what
      // cancelLogin causes. A redirect that carries an error makes waitForCode throw instead,
      // which ends in the ExecutionException branch.
      if (authCode == null) {
        throw new IOException("The authorization request was cancelled.");
      }
      // The map is copied so the caller's map stays unchanged. The verifier travels through it to
      // exchangeAuthorizationCodeForTokens, paired with the challenge that was sent in this url.
      Map<String, String> attrs = new HashMap<>(providedAttrs);
      attrs.put(OAuthConstants.HTTP_REQUEST_CODE_VERIFIER, url.getCodeVerifier());
      return getOAuthTokensFromAuthCode(attrs, authCode);
    } catch (TimeoutException | InterruptedException | NoSuchAlgorithmException e) {
      throw new IOException("The authorization request did not complete.", e);
    } catch (ExecutionException e) {
      // An IOException from waitForCode is rethrown as it is, and any other cause is wrapped.
      Throwables.throwIfInstanceOf(e.getCause(), IOException.class);
      throw new IOException(e.getCause());
    } finally {
      // On every path, including timeout and cancellation, the field is cleared first, then the
      // server is stopped and the worker thread is released.
      m_receiver = null;
      receiver.stop();
      executor.shutdown();
    }
  }

  @Override
  public void cancelLogin() {
    // The field is read once into a local because the finishing flow may null it between the check
    // and the stop call.
    LocalServerReceiver receiver = m_receiver;
    if (receiver == null) {
      LOGGER.info("No authorization request is waiting.");
      return;
    }
    try {
      // Stopping the server wakes waitForCode, which returns null and makes getOAuthTokens throw
      // its cancelled IOException.
      receiver.stop();
    } catch (IOException e) {
      LOGGER.error("Failed to cancel the authorization request.", e);
    }
  }

  @Override
  public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs)
      throws NoSuchAlgorithmException, IOException {
    IOAuthConfig oauthConfig = getOAuthConfig(providedAttrs);
    return createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, getRedirectUri(providedAttrs, oauthConfig));
  }

  // The authorize url with the client id, scopes, redirect uri, state, offline access and an
  // S256 PKCE challenge; the wrapper keeps the verifier for the code exchange.
  public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(
      Map<String, String> providedAttrs, IOAuthConfig oauthConfig, String redirectUri)
      throws NoSuchAlgorithmException, IOException {
    // 32 random bytes in unpadded base64url give 43 characters, within the 43 to 128 that PKCE
    // allows for a verifier.
    final String codeVerifier = createRandomToken();
    // S256: the challenge is the SHA-256 of the verifier's ASCII bytes in unpadded base64url, so
    // the 32 digest bytes also give 43 characters.
    final byte[] challenge = MessageDigest.getInstance("SHA-256")
        .digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
    AuthorizationCodeRequestUrl url =
        new AuthorizationCodeRequestUrl(getRequestUri(oauthConfig.getAuthUri(), providedAttrs, oauthConfig),
            getClientId(providedAttrs, oauthConfig));
    url.setRedirectUri(redirectUri).setState(createRandomToken());
    // With no scopes configured, the url carries no scope parameter.
    if (oauthConfig.getScopes() != null) {
      url.setScopes(Arrays.asList(oauthConfig.getScopes()));
    }
    url.set(OAuthConstants.HTTP_REQUEST_CODE_CHALLENGE, BaseEncoding.base64Url().omitPadding().encode(challenge));
    url.set(OAuthConstants.HTTP_REQUEST_CODE_CHALLENGE_METHOD, OAuthConstants.S256_CODE_CHALLENGE_METHOD);
    // The name of the parameter depends on the provider named by the class attribute, and its
    // value asks for offline access.
    url.set(OAuthConstants.getHttpAccessTypeKey(providedAttrs.get("class")), OAuthConstants.HTTP_ACCESS_TYPE_OFFLINE);
    return new AuthorizationCodeRequestUrlWrapper(url, codeVerifier);
  }

  @Override
  public Map<String, String> getOAuthTokensFromAuthCode(Map<String, String> providedAttrs, String authCode)
      throws IOException {
    TokenResponse response = exchangeAuthorizationCodeForTokens(
        providedAttrs, authCode, getRedirectUri(providedAttrs, getOAuthConfig(providedAttrs)));
    // The grant type is stored in the response itself because
    // extractRequestedOAuthTokensFromResponse reads it back from there to choose the keys.
    response.set(OAuthConstants.HTTP_REQUEST_GRANT_TYPE, OAuthConstants.GrantType.AUTHORIZATION_CODE);
    return extractRequestedOAuthTokensFromResponse(response, providedAttrs);
  }

  @Override
  public Map<String, String> refreshToken(Map<String, String> providedAttrs) throws IOException {
    IOAuthConfig oauthConfig = getOAuthConfig(providedAttrs);
    // A missing or empty REFRESHTOKEN attribute throws IllegalArgumentException before any request
    // is sent. An error reply from the token endpoint makes execute throw TokenResponseException.
    TokenResponse response = new RefreshTokenRequest(HTTP_TRANSPORT, JSON_FACTORY,
        new GenericUrl(getRequestUri(oauthConfig.getTokenUri(), providedAttrs, oauthConfig)),
        getRequiredAttr(providedAttrs, "REFRESHTOKEN"))
        .setClientAuthentication(createClientAuthentication(providedAttrs, oauthConfig))
        .execute();
    response.set(OAuthConstants.HTTP_REQUEST_GRANT_TYPE, OAuthConstants.GrantType.REFRESH_TOKEN);
    return extractRequestedOAuthTokensFromResponse(response, providedAttrs);
  }

  @Override
  public String getOAuthUsername(Map<String, String> providedAttrs, IOAuthConfig oauthConfig)
      throws IOException {
    // The user info url is completed the same way as the other endpoints, so a relative one gets
    // the instance url placed before it.
    return getOAuthUsernameWithRetry(
        providedAttrs, getRequestUri(oauthConfig.getUserInfoUri(), providedAttrs, oauthConfig), oauthConfig);
  }

  // Reads the user's name from the user info url; when the access token is refused, refreshes
  // it once and asks again.
  protected String getOAuthUsernameWithRetry(
      Map<String, String> providedAttrs, String userInfoUrl, IOAuthConfig oauthConfig) throws IOException {
    HttpResponse response = getUserInfo(userInfoUrl, getRequiredAttr(providedAttrs, "ACCESSTOKEN"));
    // getUserInfo turns off exceptions on error statuses, so a 401 arrives here as a status code.
    if (response.getStatusCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED) {
      LOGGER.info("The access token was refused, refreshing it once.");
      response.disconnect();
      // Only the new access token is used, for this single retry. A second refusal is not
      // refreshed again and ends in HttpResponseException below.
      response = getUserInfo(userInfoUrl, refreshToken(providedAttrs).get("ACCESSTOKEN"));
    }
    if (!response.isSuccessStatusCode()) {
      throw new HttpResponseException(response);
    }
    GenericJson userInfo = response.parseAs(GenericJson.class);
    for (String key : USERNAME_KEYS) {
      if (userInfo.get(key) != null) {
        // toString lets a non-string JSON value still serve as the name.
        return userInfo.get(key).toString();
      }
    }
    throw new IOException("The user info names no user.");
  }

  // Puts the instance url before a relative uri of a config that supports custom domains.
  protected void createOAuthRequestUri(
      StringBuilder baseUri, Map<String, String> providedAttrs, IOAuthConfig oauthConfig) {
    if (oauthConfig.getCapabilityValue(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN)
        && !URI.create(baseUri.toString()).isAbsolute()) {
      baseUri.insert(0, getRequiredAttr(providedAttrs, "instanceurl"));
    }
  }

  protected TokenResponse exchangeAuthorizationCodeForTokens(
      Map<String, String> providedConnectionAttrs, String authCode, String redirectUri) throws IOException {
    IOAuthConfig oauthConfig = getOAuthConfig(providedConnectionAttrs);
    return exchangeAuthorizationCodeForTokens(oauthConfig,
        getRequestUri(oauthConfig.getTokenUri(), providedConnectionAttrs, oauthConfig),
        providedConnectionAttrs, authCode, redirectUri);
  }

  protected TokenResponse exchangeAuthorizationCodeForTokens(IOAuthConfig oauthConfig, String tokenUri,
      Map<String, String> providedConnectionAttrs, String authCode, String redirectUri) throws IOException {
    // The redirect uri must match the one in the authorize request, and both come from
    // getRedirectUri.
    AuthorizationCodeTokenRequest request =
        new AuthorizationCodeTokenRequest(HTTP_TRANSPORT, JSON_FACTORY, new GenericUrl(tokenUri), authCode)
            .setRedirectUri(redirectUri)
            .setClientAuthentication(createClientAuthentication(providedConnectionAttrs, oauthConfig));
    final String codeVerifier = providedConnectionAttrs.get(OAuthConstants.HTTP_REQUEST_CODE_VERIFIER);
    // The verifier is sent only when present, so a code obtained without PKCE is exchanged without
    // one.
    if (!Strings.isNullOrEmpty(codeVerifier)) {
      request.set(OAuthConstants.HTTP_REQUEST_CODE_VERIFIER, codeVerifier);
    }
    return request.execute();
  }

  // The config's requested keys for the grant type that the response carries under grant_type.
  public Map<String, String> extractRequestedOAuthTokensFromResponse(
      TokenResponse oauthTokenResponse, Map<String, String> providedAttrs) throws IOException {
    // The tag is set by getOAuthTokensFromAuthCode and refreshToken. A response without it gives a
    // null grant type.
    OAuthConstants.GrantType grantType =
        (OAuthConstants.GrantType) oauthTokenResponse.get(OAuthConstants.HTTP_REQUEST_GRANT_TYPE);
    IOAuthConfig oauthConfig = getOAuthConfig(providedAttrs);
    Map<String, String> result = new HashMap<>();
    for (String key : oauthConfig.getRequestedOAuthKeys(grantType)) {
      // A key with no response mapping, or one the response lacks, is left out of the result
      // rather than stored as null.
      final String responseKey = oauthConfig.convertTableauKeyToResponseKey(key);
      final Object value = responseKey == null ? null : oauthTokenResponse.get(responseKey);
      if (value != null) {
        result.put(key, value.toString());
      }
    }
    // The default expiry is added only when the requested keys did not already yield a value under
    // that name.
    result.putIfAbsent("access-token-expires-in", OAuthConstants.DEFAULT_ACCESS_TOKEN_EXPIRATION);
    return result;
  }

  protected String getClientId(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) {
    final String clientId = providedAttrs.get("CLIENTID");
    // An explicit CLIENTID attribute takes precedence over the config's id for the oauth-client
    // attribute; getClientSecret follows the same rule with CLIENTSECRET.
    return clientId != null ? clientId : oauthConfig.getClientID(providedAttrs.get("oauth-client"));
  }

  protected String getClientSecret(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) {
    final String clientSecret = providedAttrs.get("CLIENTSECRET");
    return clientSecret != null ? clientSecret : oauthConfig.getClientSecret(providedAttrs.get("oauth-client"));
  }

  protected static String getRequiredAttr(Map<String, String> providedAttrs, String key) {
    final String value = providedAttrs.get(key);
    // Null and empty both count as missing.
    if (Strings.isNullOrEmpty(value)) {
      String msg = String.format("Required attribute: %s is either missing or null.", key);
      LOGGER.error(msg);
      throw new IllegalArgumentException(msg);
    }
    return value;
  }

  // The uri as createOAuthRequestUri completes it for these attributes.
  private String getRequestUri(String uri, Map<String, String> providedAttrs, IOAuthConfig oauthConfig) {
    StringBuilder requestUri = new StringBuilder(uri);
    createOAuthRequestUri(requestUri, providedAttrs, oauthConfig);
    return requestUri.toString();
  }

  private String getRedirectUri(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) {
    // Only the first redirect uri is used. An empty array throws ArrayIndexOutOfBoundsException.
    return oauthConfig.getRedirectUris(providedAttrs.get("oauth-client"))[0];
  }

  private ClientParametersAuthentication createClientAuthentication(
      Map<String, String> providedAttrs, IOAuthConfig oauthConfig) {
    // The client id and secret travel as form parameters in the token request body, and a null
    // secret is left out.
    return new ClientParametersAuthentication(
        getClientId(providedAttrs, oauthConfig), getClientSecret(providedAttrs, oauthConfig));
  }

  private static String createRandomToken() {
    byte[] bytes = new byte[32];
    s_random.nextBytes(bytes);
    return BaseEncoding.base64Url().omitPadding().encode(bytes);
  }

  private static HttpResponse getUserInfo(String userInfoUrl, String accessToken) throws IOException {
    HttpRequest request = HTTP_TRANSPORT.createRequestFactory().buildGetRequest(new GenericUrl(userInfoUrl));
    request.getHeaders().setAuthorization("Bearer " + accessToken);
    request.setParser(JSON_FACTORY.createJsonObjectParser()).setThrowExceptionOnExecuteError(false);
    return request.execute();
  }
}
