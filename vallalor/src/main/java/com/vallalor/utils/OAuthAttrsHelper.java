package com.vallalor.utils;

import com.vallalor.utils.constants.OAuthConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class OAuthAttrsHelper {
    private static final List<String> SECRET_ATTRS = Arrays.asList("ACCESSTOKEN", "REFRESHTOKEN", "CLIENTSECRET",
            OAuthConstants.HTTP_RESPONSE_CODE, OAuthConstants.HTTP_REQUEST_CODE_VERIFIER);

    // The attributes as text for the debug log, every secret value masked.
    public static String getSecuritySerializedOAuthAttrs(Map<String, String> attrs) {
        Map<String, String> masked = new TreeMap<>(attrs);
        masked.replaceAll((key, value) -> SECRET_ATTRS.contains(key) && value != null ? "********" : value);
        return masked.toString();
    }

    public static Map<String, String> filterConnectionAttributes(Map<String, String> attrs, List<String> keys) {
        Map<String, String> filtered = new HashMap<>();
        for (String key : keys) {
            if (attrs.containsKey(key)) {
                filtered.put(key, attrs.get(key));
            }
        }
        return filtered;
    }
}
