package com.vallalor.nativeapi;

public class OAuthServiceAppConfig {
    public static final String DESKTOP = "desktop";

    public static boolean isDesktop(String oauthEntity) {
        return DESKTOP.equals(oauthEntity);
    }
}
