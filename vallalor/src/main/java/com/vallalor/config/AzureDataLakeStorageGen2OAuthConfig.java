/*
 * Gives the base config the Microsoft common-tenant authorize and token endpoints, the Graph
 * current-user url, and the offline_access and storage user_impersonation strings.
 */
package com.vallalor.config;

public class AzureDataLakeStorageGen2OAuthConfig extends PluginOAuthConfig {
  public AzureDataLakeStorageGen2OAuthConfig() {
    super("https://login.microsoftonline.com/common/oauth2/v2.0/authorize", "https://login.microsoftonline.com/common/oauth2/v2.0/token",
        "https://graph.microsoft.com/v1.0/me", "offline_access", "https://storage.azure.com/user_impersonation");
  }
}
