package com.vallalor.core;

public class SystemPropertyHelpers {
    // Returns the system property under name, else the one under its alias.
    public static String getSystemPropertyWithAlias(String name, String alias) {
        String value = System.getProperty(name);
        return value != null ? value : System.getProperty(alias);
    }
}
