/*
 * Adds device parameters to the authorization URL built by the base requestor. device_id and
 * device_name are required and copied into the URL as given. The oauth-client attribute, when
 * present and non-empty, becomes client_type. A missing or empty required value is logged and then
 * rejected with IllegalArgumentException.
 */
package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.vallalor.interfaces.IOAuthConfig;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableauServerOAuthRequestor extends BaseOAuthRequestor {
  private static final Logger LOGGER = LoggerFactory.getLogger(TableauServerOAuthRequestor.class);

  @Override
  public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(
      Map<String, String> providedAttrs, IOAuthConfig oauthConfig, String redirectUri)
          throws NoSuchAlgorithmException, IOException {
    AuthorizationCodeRequestUrlWrapper url =
        super.createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, redirectUri);
    AuthorizationCodeRequestUrl requestUrl = url.getRequestUrl();
    // The checks run after the base URL has been built, so a failure here discards that URL.
    final String deviceId = providedAttrs.get("device_id");
    // device_id is checked before device_name, so when both are missing the message names
    // device_id.
    if (deviceId == null || deviceId.isEmpty()) {
      String msg = String.format("Required attribute: %s is either missing or null.", "device_id");
      LOGGER.error(msg);
      throw new IllegalArgumentException(msg);
    }
    requestUrl.set("device_id", deviceId);
    final String deviceName = providedAttrs.get("device_name");
    if (deviceName == null || deviceName.isEmpty()) {
      String msg = String.format("Required attribute: %s is either missing or null.", "device_name");
      LOGGER.error(msg);
      throw new IllegalArgumentException(msg);
    }
    requestUrl.set("device_name", deviceName);
    // Unlike the device attributes, oauth-client is optional; without it, no client_type parameter
    // is added.
    final String oauthEntity = providedAttrs.get("oauth-client");
    if (oauthEntity != null && !oauthEntity.isEmpty()) {
      requestUrl.set("client_type", oauthEntity);
    }
    return url;
  }


}
