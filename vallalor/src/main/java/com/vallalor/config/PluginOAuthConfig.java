/*
 * Holds one provider's OAuth settings, either bound field by field from plugin XML through the
 * no-argument constructor, or built in code through the protected constructor. Client id, secret
 * and redirect URIs exist only for the desktop client, so each getter that takes an oauth-client
 * accepts only values that OAuthServiceAppConfig.isDesktop admits and throws for any other. When
 * the XML leaves out the required-attribute lists, they are derived from defaults plus the
 * custom-domain capability and oauthConfigId. Key conversion and requested-key sets prefer the
 * access-token map and fall back to the refresh map. withServer clones the config and points its
 * endpoints and credentials at another server.
 */
package com.vallalor.config;

import com.google.common.base.Strings;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.nativeapi.OAuthServiceAppConfig;
import com.vallalor.utils.constants.Capabilities;
import com.vallalor.utils.constants.OAuthConstants;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// OAuth config loaded from a plugin XML declaration, implement IOAuthConfig interface
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginOAuthConfig implements IOAuthConfig, Cloneable {
  private static final Logger LOGGER = LoggerFactory.getLogger(PluginOAuthConfig.class);

  /**
   * Base attributes used only when the XML supplies no requiredAuthAttrs list.
   */
  private static final String[] REQUIRED_AUTH_ATTRS =
      new String[] {
          "class", "oauth-client", "CLIENTID", "CLIENTSECRET",
      };
  /**
   * Same as the auth defaults with REFRESHTOKEN in front, used only when the XML supplies no
   * requiredRefreshAttrs list.
   */
  private static final String[] REQUIRED_REFRESH_ATTRS =
      new String[] {
          "REFRESHTOKEN", "class", "oauth-client", "CLIENTID", "CLIENTSECRET",
      };
  // The desktop redirect uri of the built-in providers' configs
  protected static final String DESKTOP_REDIRECT_URI =
      "http://" + OAuthConstants.HTTP_LOCALHOST + ":55556" + OAuthConstants.HTTP_REQUEST_CALLBACK_URI;
  // data properties
  private String dbclass;
  /**
   * When non-empty, this id makes oauthConfigId a required attribute in both derived attribute
   * lists.
   */
  private String oauthConfigId;
  private String clientIdDesktop;
  private String clientSecretDesktop;
  private String authUri;
  private String tokenUri;
  private String userInfoUri;
  private String[] scopes;
  private String[] redirectUrisDesktop;
  /**
   * Capability names mapped to string values, read through getCapability.
   */
  protected Map<String, String> capabilities;
  // Mapping from Tableau OAuth token keys to keys in the OAuth provider's access token response.
  protected Map<String, String> accessTokenResponseMaps;
  // Mapping from Tableau OAuth token keys to keys in the OAuth provider's refresh token response.
  private Map<String, String> refreshTokenResponseMaps;
  // Name of attributes that the OAuth server requires to authenticate a request
  // from Tableau against the OAuth provider's access token endpoint.
  private String[] requiredAuthAttrs;
  // Name of attributes that the OAuth server requires to authenticate a request
  // from Tableau against the OAuth provider's refresh endpoint.
  private String[] requiredRefreshAttrs;
  /**
   * A null or empty regex means instance URLs are not checked by requestors that call
   * getInstanceUrlValidationRegex.
   */
  protected String instanceUrlValidationRegex;

  /**
   * JAXB needs this constructor; every field stays null until the unmarshaller fills it from the
   * XML.
   */
  public PluginOAuthConfig() {
  }

  // A built-in provider's config: its endpoints and scopes, the desktop redirect uri, and the
  // token keys that every provider answers, for both grant types.
  protected PluginOAuthConfig(String authUri, String tokenUri, String userInfoUri, String... scopes) {
    this.authUri = authUri;
    this.tokenUri = tokenUri;
    this.userInfoUri = userInfoUri;
    this.scopes = scopes;
    this.redirectUrisDesktop = new String[] {DESKTOP_REDIRECT_URI};
    this.accessTokenResponseMaps = new HashMap<>();
    this.accessTokenResponseMaps.put("ACCESSTOKEN", OAuthConstants.HTTP_RESPONSE_ACCESSTOKEN);
    this.accessTokenResponseMaps.put("REFRESHTOKEN", OAuthConstants.HTTP_RESPONSE_REFRESHTOKEN);
    this.accessTokenResponseMaps.put("access-token-expires-in", OAuthConstants.HTTP_RESPONSE_EXPIRES_IN);
    // Both fields point to the same map object, so the refresh mapping always equals the access
    // mapping and a change through either field shows in both.
    this.refreshTokenResponseMaps = this.accessTokenResponseMaps;
  }

  public String getDbclass() {
    return dbclass;
  }

  @Override
  public String getClientID(String oauthEntity) {
    if (oauthEntity == null || oauthEntity.isEmpty()) {
      throw new IllegalArgumentException("OAuth-client cannot be passed in as null or empty.");
    }
    // Only an oauth-client that OAuthServiceAppConfig.isDesktop accepts gets the desktop id; any
    // other non-empty value is rejected rather than answered with null.
    if (OAuthServiceAppConfig.isDesktop(oauthEntity)) {
      return clientIdDesktop;
    } else {
      throw new IllegalArgumentException(
          "Unable to get client id from PluginOAuthConfig with invalid oauthClient "
              + oauthEntity);
    }
  }

  @Override
  public String getClientSecret(String oauthEntity) {
    if (oauthEntity == null || oauthEntity.isEmpty()) {
      throw new IllegalArgumentException("OAuth-client cannot be passed in as null or empty.");
    }
    if (OAuthServiceAppConfig.isDesktop(oauthEntity)) {
      return clientSecretDesktop;
    } else {
      throw new IllegalArgumentException(
          "Unable to get client secret from PluginOAuthConfig with invalid oauthClient "
              + oauthEntity);
    }
  }

  @Override
  public String getAuthUri() {
    return authUri;
  }

  @Override
  public String getTokenUri() {
    return tokenUri;
  }

  @Override
  public String[] getScopes() {
    return scopes;
  }

  @Override
  public String[] getRedirectUris(String oauthEntity) {
    if (oauthEntity == null || oauthEntity.isEmpty()) {
      throw new IllegalArgumentException("OAuth-client cannot be passed in as null or empty.");
    }
    if (OAuthServiceAppConfig.isDesktop(oauthEntity)) {
      return redirectUrisDesktop;
    } else {
      throw new IllegalArgumentException(
          "Unable to get redirect uri from PluginOAuthConfig with invalid oauthClient "
              + oauthEntity);
    }
  }

  @Override
  public String[] getRequiredRefreshAttrs() {
    // An explicit list from the XML is returned as it is, with no capability or config-id
    // additions.
    if (requiredRefreshAttrs != null) {
      return requiredRefreshAttrs;
    }
    List<String> refreshAttrs = new ArrayList<>(Arrays.asList(REQUIRED_REFRESH_ATTRS));
    // For example, with neither the capability nor an oauthConfigId the result is the five
    // defaults; with both, it is seven entries ending in instanceurl and oauthConfigId.
    if (getCapabilityValue(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN)) {
      refreshAttrs.add("instanceurl");
    }
    if (!Strings.isNullOrEmpty(oauthConfigId)) {
      refreshAttrs.add("oauthConfigId");
    }
    // Passing the defaults array as the pattern makes toArray return a String array sized to the
    // list.
    return refreshAttrs.toArray(REQUIRED_REFRESH_ATTRS);
  }

  @Override
  public String[] getRequiredAuthAttrs() {
    if (this.requiredAuthAttrs != null) {
      return this.requiredAuthAttrs;
    }
    List<String> authAttrs = new ArrayList<>(Arrays.asList(REQUIRED_AUTH_ATTRS));
    if (getCapabilityValue(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN)) {
      authAttrs.add("instanceurl");
    }
    if (!Strings.isNullOrEmpty(oauthConfigId)) {
      authAttrs.add("oauthConfigId");
    }
    return authAttrs.toArray(REQUIRED_AUTH_ATTRS);
  }

  @Override
  public String convertTableauKeyToResponseKey(String tableauKey) {
    String defaultValue = null;
    if (this.refreshTokenResponseMaps != null) {
      // For example, a key in both maps resolves to its access-map value, a key only in the
      // refresh map to its refresh-map value, and a key in neither to null.
      defaultValue = this.refreshTokenResponseMaps.get(tableauKey);
    } else {
      LOGGER.error("No refresh token response map provided, trying to usejust the access token response map to convert.");
      if (this.accessTokenResponseMaps == null) {
        LOGGER.error("No access token response map provided either. Throwing.");
        throw new IllegalStateException(
            "Should have an access token response map in order to convert keys.");
      }
    }
    // The access token response map takes precedence; the refresh map entry is the fallback.
    return this.accessTokenResponseMaps.getOrDefault(tableauKey, defaultValue);
  }

  @Override
  public Map<String, String> getCapabilities() {
    return capabilities;
  }

  @Override
  public String getCapability(String capability) {
    return getCapabilities().get(capability);
  }

  @Override
  public Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType requestType) {
    switch (requestType) {
      case AUTHORIZATION_CODE:
        // A fresh copy is returned, so callers can change the set without touching the map's keys.
        return new HashSet<>(accessTokenResponseMaps.keySet());
      case REFRESH_TOKEN:
        return refreshTokenResponseMaps != null
            ? new HashSet<>(refreshTokenResponseMaps.keySet())
            : new HashSet<>(accessTokenResponseMaps.keySet());
      // Any other grant type gets an empty set, meaning no tokens are requested.
      default:
        return new HashSet<>();
    }
  }

  public boolean isRedirectUrlvalidForDesktop() {
    LOGGER.info("Start validating desktop redirectUri for class: " + getDbclass());
    // if redirect uri is not set, the validation should success
    if (getRedirectUris("desktop") == null) {
      LOGGER.info("The oauth config does not register any redirect uri for desktop, skipping validation.");
      return true;
    }
    // Only the first desktop redirect URI is validated; any later entries are not checked.
    String desktopRedirectUri = getRedirectUris("desktop")[0];
    try {
      URL url = new URL(desktopRedirectUri);
      // getByName resolves the host name; a loopback result passes, while a resolvable
      // non-loopback host falls through to the failure return.
      InetAddress address = InetAddress.getByName(url.getHost());
      if (address.isLoopbackAddress()) {
        LOGGER.info("Validation Completes successfully!");
        return true;
      }
    } catch (MalformedURLException | UnknownHostException e) {
      // The out-of-band redirect values are also considered valid
      if (desktopRedirectUri.equals("urn:ietf:wg:oauth:2.0:oob")
          || desktopRedirectUri.equals("urn:ietf:wg:oauth:2.0:oob:auto")) {
        LOGGER.info("Validation Completes successfully!");
        return true;
      }
      LOGGER.error(String.format("Cannot resolve the url: %s.", desktopRedirectUri));
    }
    LOGGER.info("Validation Failed!");
    return false;
  }

  @Override
  public String getUserInfoUri() {
    return userInfoUri;
  }

  public void setRedirectUrisDesktop(String[] redirectUrisDesktop) {
    this.redirectUrisDesktop = redirectUrisDesktop;
  }

  @Override
  public String getInstanceUrlValidationRegex() {
    return instanceUrlValidationRegex;
  }

  // A copy of this config whose endpoints and client credentials are those of another server.
  public PluginOAuthConfig withServer(String serverUrl, String clientId, String clientSecret) {
    try {
      // Object.clone is shallow, so the copy shares the scopes, redirect URI arrays, capabilities
      // and token maps with this config.
      PluginOAuthConfig copy = (PluginOAuthConfig) clone();
      // The paths are appended directly, so serverUrl is expected without a trailing slash; for
      // example, a base S gives S/authorize, S/token and S/userinfo.
      copy.authUri = serverUrl + "/authorize";
      copy.tokenUri = serverUrl + "/token";
      copy.userInfoUri = serverUrl + "/userinfo";
      copy.clientIdDesktop = clientId;
      copy.clientSecretDesktop = clientSecret;
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
