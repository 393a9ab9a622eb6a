package com.vallalor.config.mockauthorizationserver;

import com.vallalor.config.OAuthConfigRegistry;
import com.vallalor.config.PluginOAuthConfig;
import com.vallalor.interfaces.IOAuthConfig;

import java.util.Map;
import java.util.NoSuchElementException;

// The configs for testing against a mock authorization server, at the address that the system
// property oauthserver.mockAuthorizationServerUrl gives.
public class MockOAuthConfigRegistry {
  public static final String MOCK_CLIENT_ID = "mock-client-id";
  public static final String MOCK_CLIENT_SECRET = "mock-client-secret";

  // The production config of the same id, pointed at the mock server; a plugin's config is
  // returned as it was registered.
  public static IOAuthConfig getOAuthConfig(Map<String, String> connAttrs) {
    final String oauthConfigId = OAuthConfigRegistry.getOAuthConfigId(connAttrs);
    final IOAuthConfig config = OAuthConfigRegistry.S_DS_TO_CONFIG.get(oauthConfigId);
    if (config == null) {
      throw new NoSuchElementException("OAuthConfig with Id:  " + oauthConfigId + " is not registered.");
    }
    if (config.getClass() == PluginOAuthConfig.class) {
      return config;
    }
    return ((PluginOAuthConfig) config).withServer(
        System.getProperty("oauthserver.mockAuthorizationServerUrl"), MOCK_CLIENT_ID, MOCK_CLIENT_SECRET);
  }
}
