/*
 * Adapts the base OAuth requestor to SalesforceOAuthConfig. It adds a prompt parameter and an
 * optional login_hint to the authorization URL. It builds the token endpoint by putting an
 * instance URL in front of the config's token URI: the caller's instanceurl, checked against the
 * config's regex, or else the config's production or sandbox default. The code exchange tries the
 * production instance first and, on an IOException, the sandbox instance once. After the exchange,
 * the extracted tokens get a default expiry, the server host taken from instanceurl, and the
 * client credentials when both are requested.
 */
package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.vallalor.config.OAuthConfigRegistry;
import com.vallalor.config.SalesforceOAuthConfig;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.utils.constants.Capabilities;
import com.vallalor.utils.constants.OAuthConstants;

import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesforceOAuthRequestor extends BaseOAuthRequestor {
  private static final Logger LOGGER = LoggerFactory.getLogger(SalesforceOAuthRequestor.class);

  @Override
  public String getOAuthUsername(Map<String, String> providedAttrs, IOAuthConfig oauthConfig)
      throws IOException {
    LOGGER.info("Trying to get OAuth username for Salesforce.");
    // A missing identityurl attribute yields null, which is handed on unchanged to the retrying
    // lookup.
    final String identityUrl = providedAttrs.get("identityurl");
    return getOAuthUsernameWithRetry(providedAttrs, identityUrl, oauthConfig);
  }

  @Override
  public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(
      Map<String, String> providedAttrs, IOAuthConfig oauthConfig, String redirectUri)
      throws NoSuchAlgorithmException, IOException {
    AuthorizationCodeRequestUrlWrapper url =
        super.createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, redirectUri);
    // The prompt parameter is set on every URL; set replaces any value of the same name, so a
    // prompt added earlier by the base method is overwritten.
    url.getRequestUrl().set("prompt", SalesforceOAuthConfig.getForcePromptParam());

    // Pass the known username as a login hint to the Salesforce login form
    final String loginHint = providedAttrs.get("username");
    // An absent or empty username leaves login_hint out of the URL entirely.
    if (!Strings.isNullOrEmpty(loginHint)) {
      url.getRequestUrl().set("login_hint", loginHint);
    }
    return url;
  }

  @Override
  protected void createOAuthRequestUri(
      StringBuilder baseUri, Map<String, String> providedAttrs, IOAuthConfig oauthConfig) {
    // The config must be a SalesforceOAuthConfig or the cast throws ClassCastException; this path
    // always resolves the production instance, never the sandbox.
    createOAuthRequestUri(baseUri, providedAttrs, (SalesforceOAuthConfig) oauthConfig, false);
  }

  @Override
  protected TokenResponse exchangeAuthorizationCodeForTokens(
      Map<String, String> providedConnectionAttrs, String authCode, String redirectUri)
      throws IOException {
    // The config is looked up once and reused for both the production and the sandbox attempt.
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedConnectionAttrs);
    try {
      LOGGER.info("Token request to production instanceUrl to retrieve oauth tokens");
      return exchangeAuthorizationCodeForTokens(
          providedConnectionAttrs,
          (SalesforceOAuthConfig) oauthConfig,
          authCode,
          redirectUri,
          false);
    } catch (IOException e) {
      // Any IOException from the production attempt, whatever its cause, triggers exactly one
      // sandbox attempt; an IOException from that second attempt propagates to the caller.
      LOGGER.info("Token request to production instanceUrl failed, retry using sandbox instanceUrl");
      return exchangeAuthorizationCodeForTokens(
          providedConnectionAttrs, (SalesforceOAuthConfig) oauthConfig, authCode, redirectUri, true);
    }
  }

  @Override
  @VisibleForTesting
  public Map<String, String> extractRequestedOAuthTokensFromResponse(
      TokenResponse oauthTokenResponse, Map<String, String> providedAttrs) throws IOException {
    // The response must carry grant_type as an OAuthConstants.GrantType object, since the value is
    // cast rather than parsed.
    OAuthConstants.GrantType grantType =
        (OAuthConstants.GrantType) oauthTokenResponse.get("grant_type");

    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttrs);
    Set<String> requestedOAuthTokenKeyset = oauthConfig.getRequestedOAuthKeys(grantType);

    // The base result must be a mutable map, because the steps below put further entries into it.
    Map<String, String> result = super.extractRequestedOAuthTokensFromResponse(oauthTokenResponse, providedAttrs);
    // The expiry is always set to the default constant, overwriting any value the base extraction
    // produced.
    result.put("access-token-expires-in", OAuthConstants.DEFAULT_ACCESS_TOKEN_EXPIRATION);
    if (requestedOAuthTokenKeyset.contains("server")) {
      // When server is requested, instanceurl must be present in the result; a null or malformed
      // value makes new URL throw MalformedURLException, which is an IOException.
      final String instanceUrl = result.get("instanceurl");
      // Only the host is kept; the scheme, port and path of the instance URL are dropped.
      final String server = new URL(instanceUrl).getHost();
      result.put("server", server);
    }
    // Both keys must be requested; if only one of them is requested, neither credential is added.
    if (requestedOAuthTokenKeyset.contains("CLIENTID")
        && requestedOAuthTokenKeyset.contains("CLIENTSECRET")) {
      LOGGER.debug("Both Client ID and Client Secret requested. Returning both values.");
      result.put("CLIENTID", getClientId(providedAttrs, oauthConfig));
      LOGGER.debug("Successfully put in the client id.");
      result.put("CLIENTSECRET", getClientSecret(providedAttrs, oauthConfig));
      LOGGER.debug("Successfully put in the client secret.");
    }
    return result;
  }

  @VisibleForTesting
  protected TokenResponse exchangeAuthorizationCodeForTokens(
      Map<String, String> providedConnectionAttrs,
      SalesforceOAuthConfig oauthConfig,
      String authCode,
      String redirectUri,
      boolean isSandbox)
      throws IOException {
    // The builder starts as the bare token URI so that createOAuthRequestUri can insert the
    // instance URL before it; without the custom-domain capability the token URI is used as it is.
    StringBuilder tokenUriBuilder = new StringBuilder(oauthConfig.getTokenUri());
    createOAuthRequestUri(tokenUriBuilder, providedConnectionAttrs, oauthConfig, isSandbox);
    final String tokenUri = tokenUriBuilder.toString();
    return exchangeAuthorizationCodeForTokens(
        oauthConfig, tokenUri, providedConnectionAttrs, authCode, redirectUri);
  }

  private void createOAuthRequestUri(
      StringBuilder baseUri,
      Map<String, String> providedConnectionAttrs,
      SalesforceOAuthConfig oauthConfig,
      boolean isSandbox) {
    LOGGER.info("Setting up the request url for Salesforce.");
    // Boolean.valueOf gives true only for the string true, ignoring case; a missing capability
    // gives false and leaves baseUri untouched.
    if (Boolean.valueOf(oauthConfig.getCapability(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN))) {
      String customDomainUrl = providedConnectionAttrs
          .get("instanceurl");
      if (customDomainUrl == null || customDomainUrl.isEmpty()) {
        LOGGER.debug("No instanceUrl provided, try to use the default one.");
        // The config's default is chosen by isSandbox; this is what makes the retry in the
        // exchange reach a different host.
        customDomainUrl = isSandbox ? oauthConfig.getSandboxInstanceUrl() : oauthConfig
            .getProductionInstanceUrl();
      } else {
        // Only caller-supplied URLs are checked against the regex; the config's own defaults are
        // not.
        validateInstanceUrl(customDomainUrl, oauthConfig);
      }
      LOGGER.debug("Custom domain is supported. The instanceUrl being used for Salesforce is "
          + customDomainUrl);

      // Reached with an empty string only when the config's default instance URL is empty, since a
      // provided URL was already non-empty.
      if (customDomainUrl.isEmpty()) {
        String msg = String.format(
            "Required attribute: %s is either missing or null.",
            "instanceurl");
        LOGGER.error(msg);
        throw new IllegalArgumentException(msg);
      }
      // Inserting at index 0 prefixes the instance URL, so the result is the instance URL
      // immediately followed by the original token URI.
      baseUri.insert(0, customDomainUrl);
    }
  }

  private static void validateInstanceUrl(String instanceUrl, IOAuthConfig oauthConfig) {
    final String regex = oauthConfig.getInstanceUrlValidationRegex();
    // A null or empty regex accepts any URL; otherwise Pattern.matches requires the whole string
    // to match, not just a part of it.
    if (!Strings.isNullOrEmpty(regex) && !Pattern.matches(regex, instanceUrl)) {
      String msg = String.format(
          "Attribute: %s does not match the expected format.",
          "instanceurl");
      LOGGER.error(msg);
      throw new IllegalArgumentException(msg);
    }
  }
}
