package com.vallalor.nativeapi;

import java.util.Arrays;
import java.util.List;

public class DatasourceClassNames {
    public static final String CLOUDFILE_PREFIX = "cloudfile:";
    private static final List<String> CLOUDFILE_PROVIDERS = Arrays.asList("box", "dropbox", "onedrive", "googledrive");

    public static boolean isValidCloudFileClass(String dbClass) {
        return dbClass != null && dbClass.startsWith(CLOUDFILE_PREFIX)
                && CLOUDFILE_PROVIDERS.contains(dbClass.substring(CLOUDFILE_PREFIX.length()));
    }

    // The provider of a cloud file class, and any other class unchanged.
    public static String getCloudfileProviderFromClassName(String dbClass) {
        return isValidCloudFileClass(dbClass) ? dbClass.substring(CLOUDFILE_PREFIX.length()) : dbClass;
    }
}
