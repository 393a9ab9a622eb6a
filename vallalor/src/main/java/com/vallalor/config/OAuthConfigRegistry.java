/*
 * Resolves a connection's attribute map to its IOAuthConfig through a static map keyed by a config
 * id. The id is the connection's class, replaced by its cloud-file provider for cloud-file
 * classes, with a colon and oauthConfigId appended when that attribute is non-empty. Twelve
 * built-in configs are put in when the class loads. Plugins add more at runtime by passing XML,
 * which is parsed with external entities and doctypes disabled, bound to PluginOAuthConfig, and
 * stored only if its desktop redirect URI validates. A system property diverts getOAuthConfig to
 * the mock registry.
 */
package com.vallalor.config;

import com.vallalor.config.mockauthorizationserver.MockOAuthConfigRegistry;
import com.vallalor.googlerequestors.BigQueryOAuthConfig;
import com.vallalor.googlerequestors.GoogleAnalyticsOAuthConfig;
import com.vallalor.googlerequestors.GoogleDriveOAuthConfig;
import com.vallalor.googlerequestors.GoogleSheetsOAuthConfig;
import com.vallalor.interfaces.IOAuthConfig;
import com.vallalor.nativeapi.DatasourceClassNames;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class OAuthConfigRegistry {

  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthConfigRegistry.class);
  // This map is also mutated by registerPluginOAuthConfig; thread safety is not guaranteed
  // if that method is called concurrently.
  public static final Map<String, IOAuthConfig> S_DS_TO_CONFIG =
          new HashMap<String, IOAuthConfig>() {
            {
              // Built-in keys are bare ids with no colon suffix, so they match only connections
              // whose oauthConfigId is absent or empty.
              put("snowflake", new SnowflakeOAuthConfig());
              put("salesforce", new SalesforceOAuthConfig());
              put("bigquery", new BigQueryOAuthConfig());
              put("google-analytics", new GoogleAnalyticsOAuthConfig());
              put("google-sheets", new GoogleSheetsOAuthConfig());
              put("box", new BoxOAuthConfig());
              put("dropbox", new DropboxOAuthConfig());
              put("onedrive", new OneDriveOAuthConfig());
              put("googledrive", new GoogleDriveOAuthConfig());
              put("azuredatalakestoragegen2", new AzureDataLakeStorageGen2OAuthConfig());
              put("tableau-server", new TableauServerOAuthConfig());
              put("slack", new SlackOAuthConfig());
            }
          };


  // Only for use with plugins who wish to register a new OAuth config at runtime.
  public static boolean registerPluginOAuthConfig(String dbClass, String oauthConfig) {
    // Dont attempt to register if this dbClass already exists in the static oauthConfig map
    if (S_DS_TO_CONFIG.containsKey(dbClass)) {
      // An already present id returns true without parsing, so a second XML for the same class is
      // ignored and the first config stays.
      LOGGER.info("OAuth Plugin class  " + dbClass + " is already registered, skipping.");
      return true;
    }

    try {
      // The features below turn off external general and parameter entities and external DTD
      // loading, and reject any DOCTYPE; an unsupported feature name makes setFeature throw, which
      // is caught below.
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      // Handing JAXB a SAXSource makes it read through this configured reader instead of creating
      // its own parser.
      Source xmlSource =
          new SAXSource(spf.newSAXParser().getXMLReader(), new InputSource(new StringReader(oauthConfig)));

      JAXBContext jaxbContext = JAXBContext.newInstance(PluginOAuthConfig.class);
      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
      PluginOAuthConfig config = (PluginOAuthConfig) jaxbUnmarshaller.unmarshal(xmlSource);

      // A config whose redirect URI fails validation returns false and is never stored.
      if (!config.isRedirectUrlvalidForDesktop()) {
        LOGGER.error(String.format("Failed to validate the redirect uri for class: %s.", dbClass));
        return false;
      } else {
        // The key is the dbClass argument as passed in, not the dbclass value read from the XML.
        S_DS_TO_CONFIG.put(dbClass, config);
        return true;
      }
    } catch (ParserConfigurationException | SAXException | JAXBException e) {
      LOGGER.error("Error registering oauth-config(xml) for plugin connector: " + dbClass, e);
      return false;
    }
  }

  // Retrieve the OAuth config for the given oauth class name or class.
  public static IOAuthConfig getOAuthConfig(Map<String, String> connAttrs) {
    // Short-circuit for the case of the test-suite
    if (Boolean.parseBoolean(System.getProperty("oauthserver.useMockTestingAuthorizationServer"))) {
      LOGGER.info(
          "OAUTHSERVER_USE_MOCK_TESTING_AUTH_SERVER is true, "
              + "using mock OAuth configs instead of production configs.");
      return MockOAuthConfigRegistry.getOAuthConfig(connAttrs);
    }

    final String oauthConfigId = getOAuthConfigId(connAttrs);
    final IOAuthConfig config = S_DS_TO_CONFIG.get(oauthConfigId);
    // An unregistered id fails loudly here, while hasOAuthConfig answers the same question without
    // throwing and without consulting the mock switch.
    if (config == null) {
      throw new NoSuchElementException(
          "OAuthConfig with Id:  " + getOAuthConfigId(connAttrs) + " is not registered.");
    }
    return config;
  }

  public static boolean hasOAuthConfig(Map<String, String> connAttrs) {
    final String oauthConfigId = getOAuthConfigId(connAttrs);
    return S_DS_TO_CONFIG.containsKey(oauthConfigId);
  }

  public static String getOAuthConfigId(Map<String, String> connAttrs) {
    String dsClass = connAttrs.get("class");
    // For cloud-file classes the provider name replaces the class, so several cloud-file classes
    // resolve to one shared entry.
    if (DatasourceClassNames.isValidCloudFileClass(dsClass)) {
      // CloudFile(Box/OneDrive/GoogleDrive) share the same OAuthConfig,
      // use provider of such CloudFile Class as the registry key.
      dsClass = DatasourceClassNames.getCloudfileProviderFromClassName(dsClass);
    }
    final String configId = connAttrs.getOrDefault("oauthConfigId", "");
    // For example, a class X with oauthConfigId alt gives the id X:alt; with no oauthConfigId, or
    // an empty one, the id is just X.
    return configId.isEmpty() ? dsClass : dsClass + ":" + configId;
  }

}
