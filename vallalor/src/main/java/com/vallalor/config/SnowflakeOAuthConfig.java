package com.vallalor.config;

import com.vallalor.utils.constants.Capabilities;

import java.util.Collections;

public class SnowflakeOAuthConfig extends PluginOAuthConfig {
  public SnowflakeOAuthConfig() {
    // Each customer has its own account url, given as the instance url; the token response names the user.
    super("/oauth/authorize", "/oauth/token-request", null, "refresh_token");
    capabilities = Collections.singletonMap(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN, "true");
    accessTokenResponseMaps.put("username", "username");
  }
}
