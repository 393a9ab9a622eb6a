package com.vallalor.config;

public class SlackOAuthConfig extends PluginOAuthConfig {
  /**
   * Slack OAuth v2 authorize and token urls with its OpenID Connect user info url, requesting
   * openid and email.
   */
  public SlackOAuthConfig() {
    super("https://slack.com/oauth/v2/authorize", "https://slack.com/api/oauth.v2.access",
        "https://slack.com/api/openid.connect.userInfo", "openid", "email");
  }
}
