/*
 * Handles OAuth operations for connections: initial authorization, building the auth-code URL,
 * exchanging a code, looking up the username, refreshing, cancelling, validating, registering
 * plugin configs and getting service-account tokens. Most methods resolve a requestor from one
 * static registry and delegate the work to it. The proxy (Galop) settings are read from system
 * properties by the constructor into static fields, so they apply to every instance, and building
 * a new instance overwrites them. initialAuthorizationImpl records its requestor in s_requestor,
 * which cancelLoginRequest needs, so a cancel works only after an initial authorization has run.
 */
package com.vallalor.oauthservices;

import com.google.common.annotations.VisibleForTesting;
import com.vallalor.baserequestors.AuthorizationCodeRequestUrlWrapper;
import com.vallalor.config.OAuthConfigRegistry;
import com.vallalor.core.SystemPropertyHelpers;
import com.vallalor.googlerequestors.GoogleRequestor;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.interfaces.IOAuthRequestor;
import com.vallalor.nativeapi.DatasourceClassNames;
import com.vallalor.utils.OAuthAttrsHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthServiceImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthServiceImpl.class);

    /**
     * Static and created at class load, so all instances share the same requestor objects.
     */
    private static OAuthRequestorRegistry s_oauthRequestorRegistry = new OAuthRequestorRegistry();

    /**
     * When true, every initial authorization and refresh asks the registry for the proxy path,
     * whatever the class.
     */
    private static boolean s_forceGalop;
    /**
     * Provider names that should use the proxy, kept sorted. It stays null until a constructor
     * sees a non-empty property.
     */
    private static String[] s_useGalopClasses;

    /**
     * Volatile so that a cancel on another thread sees the most recent assignment. Only the last
     * initial authorization's requestor is kept.
     */
    @VisibleForTesting
    static protected volatile IOAuthRequestor s_requestor;

    public OAuthServiceImpl() {
        // The property is looked up under the same name for both arguments. An unset property
        // parses as false.
        s_forceGalop = Boolean.parseBoolean(SystemPropertyHelpers.getSystemPropertyWithAlias("oauthserver.forceGalop",
                "oauthserver.forceGalop"));
        String galopDbClasses = SystemPropertyHelpers.getSystemPropertyWithAlias("oauthserver.useGalop",
                "oauthserver.useGalop");
        LOGGER.debug("Use Galop connectors: " + galopDbClasses);
        // When the property is unset or empty, the array keeps whatever an earlier constructor
        // stored; it is not reset to null.
        if (galopDbClasses != null && galopDbClasses.length() != 0) {
            // The regex removes spaces only after commas. For example, "box, dropbox,onedrive"
            // becomes ["box","dropbox","onedrive"].
            s_useGalopClasses = galopDbClasses.split(",\\s*");
            // Looked up with binarySearch, which needs a sorted array.
            Arrays.sort(s_useGalopClasses);
        }
    }

    public Map<String, String> initialAuthorizationImpl(final Map<String, String> providedConnectionAttrs)
            throws TimeoutException, GeneralSecurityException, IOException {

        try {
            LOGGER.debug("provided attrs: " +
                    OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(providedConnectionAttrs));

            String dbClass = providedConnectionAttrs.get("class");
            // The required names come from the registered OAuth config, so only those attributes
            // are passed on to the token request.
            List<String> requiredAttrsList = getRequiredAttributesForAuthorizationCode(providedConnectionAttrs);
            final Map<String, String> requiredConnectionAttrs =
                    OAuthAttrsHelper.filterConnectionAttributes(providedConnectionAttrs, requiredAttrsList);
            LOGGER.debug("filtered attrs: " +
                    OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(requiredConnectionAttrs));
            LOGGER.debug("Executing the authorization request for dbClass: " + dbClass);

            boolean useGalop = s_forceGalop || (s_useGalopClasses != null &&
                Arrays.binarySearch(s_useGalopClasses, DatasourceClassNames.getCloudfileProviderFromClassName(dbClass)) >= 0);
            IOAuthRequestor requestor = s_oauthRequestorRegistry.getOAuthRequestor(providedConnectionAttrs, useGalop);
            // This line save requestor for later requests.
            s_requestor =  requestor;

            // The registry gets the full attribute map, but the requestor gets only the filtered
            // one.
            return requestor.getOAuthTokens(requiredConnectionAttrs);
        } catch (IOException e) {
            LOGGER.error("Exception thrown while attempting to get the oauth tokens: " + e);
            // An IOException caused by a timeout is turned into a TimeoutException. The new
            // exception carries only the message; the stack trace is logged on the line before.
            if (e.getCause() != null && e.getCause().toString().contains("TimeoutException")) {
                String msg = "Authorization request timed out. The user may have closed the browser or cancelled the request.";
                LOGGER.error(msg, e);
                throw new TimeoutException(msg);
            }
            LOGGER.error("Unexpected exception thrown: " + e);
            // Other IOExceptions are rethrown unchanged. Exceptions that are not IOExceptions are
            // not caught here.
            throw e;
        }
    }

    public AuthorizationCodeRequestUrlWrapper generateAuthorizationCodeRequestUrl(final Map<String, String> providedAttrs)
            throws NoSuchAlgorithmException, IOException {

        String dbClass = providedAttrs.get("class");
        LOGGER.debug("Generating the authorization request url for: " + dbClass);
        // The proxy flag is not consulted here; the overload passes false.
        IOAuthRequestor requestor = s_oauthRequestorRegistry.getOAuthRequestor(providedAttrs);

        return requestor.createAuthorizationCodeRequestUrl(providedAttrs);
    }

    public Map<String, String> getOAuthTokensFromAuthCode(final Map<String, String> providedAttrs)
            throws IOException {
        String dbClass = providedAttrs.get("class");
        String authCode = providedAttrs.get("code");
        String oauthEntity = providedAttrs.get("oauth-client");
        // All three parameters are checked, and the message gains one sentence per missing one.
        // For example, if both class and code are missing, the message holds two sentences.
        if (dbClass == null || authCode == null || oauthEntity == null) {
            String errorMessage = "";
            if (dbClass == null) {
                errorMessage += String.format("Missing required parameter: %s, cannot continue toexecute request. ", "class");
            }
            if (authCode == null) {
                errorMessage += String.format("Missing required parameter: %s, cannot continue toexecute request. ", "code");
            }
            if (oauthEntity == null) {
                errorMessage += String.format("Missing required parameter: %s, cannot continue toexecute request. ", "oauth-client");
            }
            LOGGER.error("Error in getOAuthTokenFromAuthCode: " + errorMessage);
            throw new IllegalArgumentException(errorMessage);
        } else {
            LOGGER.debug("Getting the oauth tokens for class: " + dbClass + " from server.");
            IOAuthRequestor requestor = s_oauthRequestorRegistry.getOAuthRequestor(providedAttrs);

            // The code is passed separately, even though it also remains in the map.
            return requestor.getOAuthTokensFromAuthCode(providedAttrs, authCode);
        }
    }

    public String getOAuthUsername(final Map<String, String> providedAttrs) throws IOException {
        String oauthConfigId = OAuthConfigRegistry.getOAuthConfigId(providedAttrs);
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttrs);

        LOGGER.debug("Getting oauth username for oauthConfig: " + oauthConfigId + " from server.");
        IOAuthRequestor requestor = s_oauthRequestorRegistry.getOAuthRequestor(providedAttrs);

        return requestor.getOAuthUsername(providedAttrs, oauthConfig);
    }

    public void cancelLoginRequest() {
        // This throws if no initial authorization has run in this class since it was loaded. Once
        // set, the field is never cleared here.
        if (s_requestor == null) {
            LOGGER.error("No requestor to cancel.");
            throw new IllegalStateException("No login request to cancel.");
        }
        s_requestor.cancelLogin();
    }

    public List<String> getRequiredAttributesForAuthorizationCode(final Map<String, String> providedAttributes) {
        LOGGER.debug("Getting the auth code attrs for: " +
            OAuthConfigRegistry.getOAuthConfigId(providedAttributes));
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttributes);

        if (oauthConfig != null) {
            // Returns null when no config is registered for the attributes.
            return Arrays.asList(oauthConfig.getRequiredAuthAttrs());
        }

        return null;
    }

    private List<String> getRequiredOrExistingAttributesForRefreshToken(final Map<String, String> providedAttributes) {
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttributes);

        if (oauthConfig != null) {
            return oauthConfig.getRequiredOrExistingRefreshAttrs(providedAttributes);
        }

        // Returns an empty list rather than null when no config is found.
        return new ArrayList<String>();
    }

    public Map<String, String> refreshToken(final Map<String, String> providedConnectionAttrs) throws IOException {
        LOGGER.debug("provided attrs: " +
                OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(providedConnectionAttrs));

        List<String> requiredAttrsList = getRequiredOrExistingAttributesForRefreshToken(providedConnectionAttrs);
        final Map<String, String> requiredConnectionAttrs = OAuthAttrsHelper.filterConnectionAttributes(providedConnectionAttrs, requiredAttrsList);
        String dbClass = providedConnectionAttrs.get("class");

        LOGGER.debug("filtered attrs: " + OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(requiredConnectionAttrs));
        LOGGER.debug("Executing the refresh token request for dbClass: " + dbClass);

        // This is the same proxy decision as in initial authorization, but the refresh path does
        // not record its requestor for cancelling.
        boolean useGalop = s_forceGalop || (s_useGalopClasses != null &&
                Arrays.binarySearch(s_useGalopClasses, DatasourceClassNames.getCloudfileProviderFromClassName(dbClass)) >= 0);
        IOAuthRequestor requestor = s_oauthRequestorRegistry.getOAuthRequestor(providedConnectionAttrs, useGalop);

        return requestor.refreshToken(requiredConnectionAttrs);
    }

    /**
     * Never returns false. A failed lookup comes out as an exception from the registry, such as
     * IllegalArgumentException for an unregistered config or NullPointerException when "class" is
     * missing. No token is sent to any server.
     */
    public boolean validateAccessToken(final Map<String, String> providedAttributes) {
        String dbClass = providedAttributes.get("class");

        LOGGER.debug("Executing the refresh token request for dbClass: " + dbClass);
        // Only checks that a requestor is registered for these attributes.
        s_oauthRequestorRegistry.getOAuthRequestor(providedAttributes);

        return true;
    }

    public boolean registerPluginOAuth(String oauthConfigId, String oauthConfig) {
        // Passes through the registry's boolean result unchanged.
        return OAuthConfigRegistry.registerPluginOAuthConfig(oauthConfigId, oauthConfig);
    }

    public Map<String, String> getAccessTokenFromServiceAccount(final Map<String, String> providedAttributes)
            throws IOException, IllegalArgumentException {
        // Defaulting to "" lets a missing class reach the error message below instead of failing
        // on null.
        String dbClass = providedAttributes.getOrDefault("class", "");
        if (!"bigquery".equals(dbClass)) {
            String errorMessage = "Class: " + dbClass + " is not Google bigquery connector. "
                    + "Function 'getAccessTokenFromServiceAccount' should not be called.";
            LOGGER.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }

        // This calls a static Google method directly and skips the requestor registry.
        return GoogleRequestor.getAccessTokenFromServiceAccount(providedAttributes);
    }
}
