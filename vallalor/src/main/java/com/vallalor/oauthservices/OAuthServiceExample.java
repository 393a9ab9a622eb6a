package com.vallalor.oauthservices;

import com.vallalor.baserequestors.AuthorizationCodeRequestUrlWrapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

// Example: creates the OAuth service as its desktop caller does, and makes each call named on the
// command line with the key=value attributes that follow it, printing the result. The plugin
// config of registerPluginOAuth is read from the file that its attribute file names.
public class OAuthServiceExample {
    public static void main(String[] args) throws Exception {
        OAuthServiceImpl service = new OAuthServiceImpl();
        for (int i = 0; i < args.length; ) {
            final String method = args[i++];
            Map<String, String> attrs = new HashMap<>();
            for (; i < args.length && args[i].contains("="); i++) {
                String[] keyValue = args[i].split("=", 2);
                attrs.put(keyValue[0], keyValue[1]);
            }
            System.out.println(method + ": " + call(service, method, attrs));
        }
    }

    private static Object call(OAuthServiceImpl service, String method, Map<String, String> attrs) throws Exception {
        switch (method) {
            case "initialAuthorizationImpl":
                return service.initialAuthorizationImpl(attrs);
            case "generateAuthorizationCodeRequestUrl":
                AuthorizationCodeRequestUrlWrapper url = service.generateAuthorizationCodeRequestUrl(attrs);
                return url.getRequestUrlString() + "\ncode_verifier=" + url.getCodeVerifier();
            case "getOAuthTokensFromAuthCode":
                return service.getOAuthTokensFromAuthCode(attrs);
            case "getOAuthUsername":
                return service.getOAuthUsername(attrs);
            case "refreshToken":
                return service.refreshToken(attrs);
            case "getRequiredAttributesForAuthorizationCode":
                return service.getRequiredAttributesForAuthorizationCode(attrs);
            case "validateAccessToken":
                return service.validateAccessToken(attrs);
            case "registerPluginOAuth":
                return service.registerPluginOAuth(attrs.get("class"),
                        new String(Files.readAllBytes(Paths.get(attrs.get("file"))), StandardCharsets.UTF_8));
            case "getAccessTokenFromServiceAccount":
                return service.getAccessTokenFromServiceAccount(attrs);
            default:
                throw new IllegalArgumentException("Unknown method: " + method);
        }
    }
}
