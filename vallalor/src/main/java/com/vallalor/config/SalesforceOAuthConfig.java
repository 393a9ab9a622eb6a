/*
 * Salesforce authorize and token uris are relative paths here. Because the custom-domain
 * capability is on, the base requestor's createOAuthRequestUri places the instanceurl attribute
 * before them at request time. Extra token-response fields, such as the instance and identity
 * urls, are mapped onto connection keys. withServer replaces the production and sandbox login
 * hosts together.
 */
package com.vallalor.config;

import com.vallalor.utils.constants.Capabilities;
import com.vallalor.utils.constants.OAuthConstants;

import java.util.Collections;

public class SalesforceOAuthConfig extends PluginOAuthConfig {
  private String m_productionInstanceUrl = "https://login.salesforce.com";
  private String m_sandboxInstanceUrl = "https://test.salesforce.com";

  public SalesforceOAuthConfig() {
    // The uris are paths: the instance url, else the production or sandbox one, goes before them.
    super("/services/oauth2/authorize", "/services/oauth2/token", null, "api", "refresh_token");
    // Replaces the inherited capability map with an immutable map that holds only this capability,
    // with the string value true.
    capabilities = Collections.singletonMap(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN, "true");
    instanceUrlValidationRegex = "https://[\\w.-]+\\.(salesforce|force)\\.com/?";
    accessTokenResponseMaps.put("instanceurl", OAuthConstants.SALESFORCE_HTTP_RESPONSE_INSTANCE_URL);
    accessTokenResponseMaps.put("identityurl", OAuthConstants.SALESFORCE_HTTP_RESPONSE_IDENTITY_URL);
    // server reads the same response field as instanceurl, so both keys get the same value.
    accessTokenResponseMaps.put("server", OAuthConstants.SALESFORCE_HTTP_RESPONSE_INSTANCE_URL);
    accessTokenResponseMaps.put("CLIENTID", OAuthConstants.HTTP_RESPONSE_CLIENT_ID);
    accessTokenResponseMaps.put("CLIENTSECRET", OAuthConstants.HTTP_RESPONSE_CLIENT_SECRET);
  }

  public static String getForcePromptParam() {
    return "login";
  }

  public String getProductionInstanceUrl() {
    return m_productionInstanceUrl;
  }

  public String getSandboxInstanceUrl() {
    return m_sandboxInstanceUrl;
  }

  // Keeps the uris as paths, and puts the other server in place of both instance urls.
  @Override
  public PluginOAuthConfig withServer(String serverUrl, String clientId, String clientSecret) {
    // The empty string goes to the base in place of serverUrl, which is kept only in the two
    // instance url fields. The cast requires super.withServer to return an instance of this class.
    SalesforceOAuthConfig copy = (SalesforceOAuthConfig) super.withServer("", clientId, clientSecret);
    copy.m_productionInstanceUrl = serverUrl;
    copy.m_sandboxInstanceUrl = serverUrl;
    return copy;
  }
}
