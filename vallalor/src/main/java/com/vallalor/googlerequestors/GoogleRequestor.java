package com.vallalor.googlerequestors;

import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.vallalor.baserequestors.AuthorizationCodeRequestUrlWrapper;
import com.vallalor.baserequestors.BaseOAuthRequestor;
import com.vallalor.config.OAuthConfigRegistry;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.utils.constants.OAuthConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GoogleRequestor extends BaseOAuthRequestor {

  // Google hands out a refresh token only when the user consents, so consent is asked each time,
  // and the user picks the account.
  @Override
  public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(
      Map<String, String> providedAttrs, IOAuthConfig oauthConfig, String redirectUri)
      throws NoSuchAlgorithmException, IOException {
    AuthorizationCodeRequestUrlWrapper url =
        super.createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, redirectUri);
    url.getRequestUrl().set(OAuthConstants.HTTP_REQUEST_PROMPT,
        OAuthConstants.HTTP_PROMPT_CONSENT + " " + OAuthConstants.HTTP_PROMPT_SELECT_ACCOUNT);
    return url;
  }

  // Exchanges the service account key (JSON) given as the client secret for an access token
  // with the config's scopes, at the token uri that the key names.
  public static Map<String, String> getAccessTokenFromServiceAccount(Map<String, String> providedAttrs)
      throws IOException {
    final String serviceAccountKey = getRequiredAttr(providedAttrs, "CLIENTSECRET");
    IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttrs);
    GoogleCredentials credentials = ServiceAccountCredentials
        .fromStream(new ByteArrayInputStream(serviceAccountKey.getBytes(StandardCharsets.UTF_8)))
        .createScoped(Arrays.asList(oauthConfig.getScopes()));
    AccessToken accessToken = credentials.refreshAccessToken();
    Map<String, String> result = new HashMap<>();
    result.put("ACCESSTOKEN", accessToken.getTokenValue());
    result.put("access-token-expires-in",
        String.valueOf((accessToken.getExpirationTime().getTime() - System.currentTimeMillis()) / 1000));
    return result;
  }
}
