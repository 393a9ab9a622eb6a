package com.vallalor.interfaces;

import com.vallalor.baserequestors.AuthorizationCodeRequestUrlWrapper;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public interface IOAuthRequestor {
    Map<String, String> getOAuthTokens(Map<String, String> providedAttrs) throws IOException;

    AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs)
            throws NoSuchAlgorithmException, IOException;

    Map<String, String> getOAuthTokensFromAuthCode(Map<String, String> providedAttrs, String authCode)
            throws IOException;

    String getOAuthUsername(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) throws IOException;

    void cancelLogin();

    Map<String, String> refreshToken(Map<String, String> providedAttrs) throws IOException;
}
