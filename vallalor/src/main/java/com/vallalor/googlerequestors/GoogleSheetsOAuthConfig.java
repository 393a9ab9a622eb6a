package com.vallalor.googlerequestors;

import com.vallalor.config.PluginOAuthConfig;

public class GoogleSheetsOAuthConfig extends PluginOAuthConfig {
  public GoogleSheetsOAuthConfig() {
    super("https://accounts.google.com/o/oauth2/v2/auth", "https://oauth2.googleapis.com/token",
        "https://openidconnect.googleapis.com/v1/userinfo", "email", "https://www.googleapis.com/auth/spreadsheets.readonly");
  }
}
