/*
 * The Microsoft common-tenant endpoints and Graph current-user url, with offline_access, User.Read
 * and Files.Read.All requested.
 */
package com.vallalor.config;

public class OneDriveOAuthConfig extends PluginOAuthConfig {
  public OneDriveOAuthConfig() {
    super("https://login.microsoftonline.com/common/oauth2/v2.0/authorize", "https://login.microsoftonline.com/common/oauth2/v2.0/token",
        "https://graph.microsoft.com/v1.0/me", "offline_access", "User.Read", "Files.Read.All");
  }
}
