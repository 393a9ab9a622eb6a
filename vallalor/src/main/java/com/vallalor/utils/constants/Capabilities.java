package com.vallalor.utils.constants;

public class Capabilities {
    // The provider has a domain per customer: its URIs follow the instance url attribute.
    public static final String OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN = "OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN";
}
