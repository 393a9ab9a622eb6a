/*
 * Box authorize, token and current-user urls, with the root_readonly scope.
 */
package com.vallalor.config;

public class BoxOAuthConfig extends PluginOAuthConfig {
  public BoxOAuthConfig() {
    super("https://account.box.com/api/oauth2/authorize", "https://api.box.com/oauth2/token",
        "https://api.box.com/2.0/users/me", "root_readonly");
  }
}
