package com.vallalor.config;

import com.google.common.collect.ObjectArrays;
import com.vallalor.utils.constants.Capabilities;

import java.util.Collections;

public class TableauServerOAuthConfig extends PluginOAuthConfig {
  public TableauServerOAuthConfig() {
    // Each server has its own url, given as the instance url.
    super("/oauth2/authorize", "/oauth2/token", "/oauth2/userinfo", "refresh_token");
    capabilities = Collections.singletonMap(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN, "true");
  }

  // The server registers the device that signs in.
  @Override
  public String[] getRequiredAuthAttrs() {
    return ObjectArrays.concat(super.getRequiredAuthAttrs(), new String[] {"device_id", "device_name"}, String.class);
  }
}
