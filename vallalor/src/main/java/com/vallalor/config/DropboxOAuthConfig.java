/*
 * Dropbox authorize, token and current-account urls, with the account_info.read and
 * files.content.read scopes.
 */
package com.vallalor.config;

public class DropboxOAuthConfig extends PluginOAuthConfig {
  public DropboxOAuthConfig() {
    super("https://www.dropbox.com/oauth2/authorize", "https://api.dropboxapi.com/oauth2/token",
        "https://api.dropboxapi.com/2/users/get_current_account", "account_info.read", "files.content.read");
  }
}
