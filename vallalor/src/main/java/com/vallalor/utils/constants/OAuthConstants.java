/*
 * Holds the OAuth 2.0 parameter names, response field names, prompt values and PKCE method used to
 * build authorization and token requests and to read their responses. Its one method chooses the
 * query key for the offline-access flag per provider. Cloud file class names are first mapped to a
 * provider name, then looked up in an override map, falling back to "access_type". All values are
 * static and the map is filled once when the class loads.
 */
package com.vallalor.utils.constants;

import com.vallalor.nativeapi.DatasourceClassNames;

import java.util.HashMap;
import java.util.Map;

public class OAuthConstants {
    // Supported HTTP Authentication Headers and Request Parameters
    public static final String HTTP_LOCALHOST = "localhost";
    public static final String HTTP_REQUEST_HEADER_APPLICATION_JSON = "application/json";
    public static final String HTTP_REQUEST_REDIRECT_URI = "redirect_uri";
    public static final String HTTP_REQUEST_CODE_CHALLENGE = "code_challenge";
    public static final String HTTP_REQUEST_CODE_CHALLENGE_METHOD = "code_challenge_method";
    public static final String HTTP_REQUEST_LOGIN_HINT = "login_hint";
    public static final String HTTP_RESPONSE_STATE = "state";
    public static final String HTTP_REQUEST_GRANT_TYPE = "grant_type";
    public static final String HTTP_REQUEST_SCOPE = "scope";
    public static final String HTTP_REQUEST_RESPONSE_TYPE = "response_type";
    /**
     * Value for the code_challenge_method parameter, meaning the code challenge is the SHA-256
     * hash of the code verifier, base64url-encoded.
     */
    public static final String S256_CODE_CHALLENGE_METHOD = "S256";
    public static final String HTTP_REQUEST_PROMPT = "prompt";
    public static final String HTTP_REQUEST_AUTHORIZATION_CODE = "authorization_code";
    public static final String HTTP_REQUEST_CALLBACK_URI = "/Callback";
    public static final String HTTP_REQUEST_ACCESS_TYPE = "access_type";
    // Providers whose access type parameter has a different name
    public static final Map<String, String> HTTP_REQUEST_ACCESS_TYPE_OVERRIDE = new HashMap<String, String>() {{
        put("dropbox", "token_access_type");
    }};
    public static final String HTTP_ACCESS_TYPE_OFFLINE = "offline";
    public static final String HTTP_REQUEST_CODE_VERIFIER = "code_verifier";
    public static final String HTTP_PROMPT_CONSENT = "consent";
    public static final String HTTP_PROMPT_SELECT_ACCOUNT = "select_account";
    public static final String HTTP_RESPONSE_CODE = "code";
    public static final String HTTP_RESPONSE_ERROR = "error";
    public static final String HTTP_RESPONSE_ACCESSTOKEN = "access_token";
    public static final String HTTP_RESPONSE_REFRESHTOKEN = "refresh_token";
    public static final String HTTP_RESPONSE_EMAIL = "email";
    public static final String HTTP_RESPONSE_ID_TOKEN = "id_token";
    public static final String HTTP_RESPONSE_ISSUED_AT = "issued_at";
    public static final String HTTP_RESPONSE_CLIENT_ID = "client_id";
    public static final String HTTP_RESPONSE_CLIENT_SECRET = "client_secret";
    public static final String HTTP_RESPONSE_LOGIN = "login";
    public static final String HTTP_RESPONSE_PREFERRED_USERNAME = "preferred_username";
    public static final String HTTP_RESPONSE_USER_PRINCIPLE_NAME = "userPrincipalName";
    public static final String HTTP_RESPONSE_EXPIRES_IN = "expires_in";
    /**
     * Kept as a string, like the expires_in field it replaces when that field is absent; 3600
     * seconds is one hour.
     */
    public static final String DEFAULT_ACCESS_TOKEN_EXPIRATION = "3600"; // Certain Responses may not give this value
    public static final String SALESFORCE_HTTP_RESPONSE_IDENTITY_URL = "id";
    public static final String SALESFORCE_HTTP_RESPONSE_INSTANCE_URL = "instance_url";
    // Out-of-band redirect URIs
    public static final String HTTP_IETF_WG_OAUTH2_OOB = "urn:ietf:wg:oauth:2.0:oob";
    public static final String HTTP_IETF_WG_OAUTH2_OOB_AUTO = "urn:ietf:wg:oauth:2.0:oob:auto";

    // Returns the access type parameter name for the given class, resolving cloud file classes to their provider
    public static String getHttpAccessTypeKey(String dbClass) {
        // The override map is keyed by provider name, not class name, so without this mapping a
        // cloud file class would always get the default key.
        if (DatasourceClassNames.isValidCloudFileClass(dbClass)) {
            dbClass = DatasourceClassNames.getCloudfileProviderFromClassName(dbClass);
        }

        // For example, "dropbox" yields "token_access_type", while any name not in the map yields
        // "access_type".
        return HTTP_REQUEST_ACCESS_TYPE_OVERRIDE.getOrDefault(dbClass, HTTP_REQUEST_ACCESS_TYPE);
    }


    public static final String AUTH = "auth";
    public static final String TOKEN = "token";

    /**
     * Separates the first exchange of an authorization code from later token refreshes.
     */
    public enum GrantType {
        AUTHORIZATION_CODE,
        REFRESH_TOKEN
    }
}
