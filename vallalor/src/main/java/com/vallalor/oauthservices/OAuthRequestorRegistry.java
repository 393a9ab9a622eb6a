/*
 * Chooses which OAuth requestor handles a connection, based on the connection's "class" attribute.
 * The six requestor instances are built once in the constructor, and the same instance is handed
 * back on every matching call, so each requestor is shared by all of its callers. Fixed class
 * names are checked first, then the proxy flag, then whether an OAuth config is registered for the
 * attributes. The one-argument overload is the same lookup with the proxy flag off.
 */
package com.vallalor.oauthservices;

import com.vallalor.baserequestors.BaseOAuthRequestor;
import com.vallalor.baserequestors.SalesforceOAuthRequestor;
import com.vallalor.baserequestors.SnowflakeOAuthRequestor;
import com.vallalor.baserequestors.TableauServerOAuthRequestor;
import com.vallalor.config.OAuthConfigRegistry;
import com.vallalor.galoprequestors.GalopRequestor;
import com.vallalor.googlerequestors.GoogleRequestor;
import com.vallalor.interfaces.IOAuthRequestor;
import com.vallalor.nativeapi.DatasourceClassNames;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthRequestorRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthRequestorRegistry.class);

    private GoogleRequestor m_googleRequestor;
    private GalopRequestor m_galopRequestor;
    private BaseOAuthRequestor m_baseOAuthRequestor;
    private SalesforceOAuthRequestor m_salesforceOAuthRequestor;
    private SnowflakeOAuthRequestor m_snowflakeOAuthRequestor;
    private TableauServerOAuthRequestor m_tableauServerOAuthRequestor;

    public OAuthRequestorRegistry() {
        m_googleRequestor = new GoogleRequestor();
        m_galopRequestor = new GalopRequestor();
        m_baseOAuthRequestor = new BaseOAuthRequestor();
        m_salesforceOAuthRequestor = new SalesforceOAuthRequestor();
        m_snowflakeOAuthRequestor = new SnowflakeOAuthRequestor();
        m_tableauServerOAuthRequestor = new TableauServerOAuthRequestor();
    }

    /**
     * Branch order matters. "bigquery", "google-sheets", "google-analytics", "salesforce" and
     * "tableau-server" get their own requestor even when useGalop is true. "snowflake" goes to the
     * proxy requestor only when useGalop is true. A missing "class" entry makes dbClass null, and
     * the first equals call then throws a NullPointerException.
     */
    public IOAuthRequestor getOAuthRequestor(Map<String, String> connAttrs, boolean useGalop) {
        String dbClass = connAttrs.get("class");

        if (dbClass.equals("bigquery") || dbClass.equals("google-sheets")
                || dbClass.equals("google-analytics")) {
            return m_googleRequestor;
        } else if (dbClass.equals("salesforce")) {
            return m_salesforceOAuthRequestor;
        } else if (dbClass.equals("snowflake") && !useGalop) {
            return m_snowflakeOAuthRequestor;
        } else if (dbClass.equals("tableau-server")) {
            return m_tableauServerOAuthRequestor;
        } else if (useGalop) {
            LOGGER.info(
                    "Getting the oauth provider for " + dbClass + ". Using oauth proxy: Galop.");
            return m_galopRequestor;
        } else if (OAuthConfigRegistry.hasOAuthConfig(connAttrs)) {
            // A cloud-file class is reduced to its provider name. Only the provider "googledrive"
            // is sent to the Google requestor; any other registered config falls through to the
            // base requestor.
            if (DatasourceClassNames.isValidCloudFileClass(dbClass)) {
                dbClass = DatasourceClassNames.getCloudfileProviderFromClassName(dbClass);
                if (dbClass.equals("googledrive")) {
                    return m_googleRequestor;
                }
            }
            return m_baseOAuthRequestor;
        } else {
            // This is reached only when the class matches none of the branches above, the proxy is
            // off and no OAuth config is registered for the attributes.
            throw new IllegalArgumentException("OAuthConfig with Id:  "
                    + OAuthConfigRegistry.getOAuthConfigId(connAttrs) + " is not registered.");
        }
    }

    public IOAuthRequestor getOAuthRequestor(Map<String, String> connAttrs) {
        return getOAuthRequestor(connAttrs, false);
    }
}
