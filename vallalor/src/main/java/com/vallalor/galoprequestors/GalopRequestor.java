package com.vallalor.galoprequestors;

import com.vallalor.baserequestors.BaseOAuthRequestor;
import com.vallalor.config.PluginOAuthConfig;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.nativeapi.DatasourceClassNames;

import java.util.Map;

// Signs in and refreshes through Galop, the OAuth proxy that holds the providers' client
// credentials, at the address that the system property oauthserver.galopUrl gives.
public class GalopRequestor extends BaseOAuthRequestor {

  // The provider's config with its endpoints at the proxy, under the provider's name; the
  // desktop program is the proxy's client.
  @Override
  protected IOAuthConfig getOAuthConfig(Map<String, String> providedAttrs) {
    final String provider = DatasourceClassNames.getCloudfileProviderFromClassName(providedAttrs.get("class"));
    return ((PluginOAuthConfig) super.getOAuthConfig(providedAttrs)).withServer(
        System.getProperty("oauthserver.galopUrl") + "/" + provider, providedAttrs.get("oauth-client"), null);
  }
}
