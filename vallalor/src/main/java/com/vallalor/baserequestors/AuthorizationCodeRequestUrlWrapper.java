/*
 * Pairs an authorization-code request URL with a code verifier string. The URL object stays
 * mutable, so requestors add query parameters to it through getRequestUrl before
 * getRequestUrlString builds the final string.
 */
package com.vallalor.baserequestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;

public class AuthorizationCodeRequestUrlWrapper {
  private AuthorizationCodeRequestUrl m_codeRequestUrl;
  private String m_codeVerifier;

  public AuthorizationCodeRequestUrlWrapper(AuthorizationCodeRequestUrl requestUrl) {
    this(requestUrl, "");
  }

  public AuthorizationCodeRequestUrlWrapper(
      AuthorizationCodeRequestUrl requestUrl, String codeVerifier) {
    m_codeRequestUrl = requestUrl;
    // A null verifier is stored as the empty string, the same value the one-argument constructor
    // passes.
    m_codeVerifier = (codeVerifier == null) ? "" : codeVerifier;
  }

  public String getCodeVerifier() {
    return m_codeVerifier;
  }

  public String getRequestUrlString() {
    return m_codeRequestUrl.build();
  }

  public AuthorizationCodeRequestUrl getRequestUrl() {
    return m_codeRequestUrl;
  }

  public void setCodeVerifier(String codeVerifier) {
    m_codeVerifier = codeVerifier;
  }
}
