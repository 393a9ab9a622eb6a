package com.vallalor.interfaces;

import com.vallalor.utils.constants.OAuthConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IOAuthConfig {
    String getClientID(String oauthEntity);

    String getClientSecret(String oauthEntity);

    String getAuthUri();

    String getTokenUri();

    String getUserInfoUri();

    String[] getScopes();

    String[] getRedirectUris(String oauthEntity);

    String[] getRequiredRefreshAttrs();

    String[] getRequiredAuthAttrs();

    String convertTableauKeyToResponseKey(String tableauKey);

    Map<String, String> getCapabilities();

    String getCapability(String capability);

    Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType requestType);

    String getInstanceUrlValidationRegex();

    default boolean getCapabilityValue(String capability) {
        return getCapabilities() != null && Boolean.parseBoolean(getCapability(capability));
    }

    // The required refresh attributes, plus the config id when the caller gives one, so that
    // the filtered attributes still find this config.
    default List<String> getRequiredOrExistingRefreshAttrs(Map<String, String> providedAttrs) {
        List<String> attrs = new ArrayList<>(Arrays.asList(getRequiredRefreshAttrs()));
        if (providedAttrs.containsKey("oauthConfigId") && !attrs.contains("oauthConfigId")) {
            attrs.add("oauthConfigId");
        }
        return attrs;
    }
}
