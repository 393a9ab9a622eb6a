package com.vallalor.baserequestors;

import com.vallalor.interfaces.IOAuthConfig;

import java.util.Map;

public class SnowflakeOAuthRequestor extends BaseOAuthRequestor {
  // Snowflake has no user info endpoint: its token response names the user, kept as username.
  @Override
  public String getOAuthUsername(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) {
    return getRequiredAttr(providedAttrs, "username");
  }
}
