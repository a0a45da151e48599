/*
 * Supplies the scheme, language and SDK version that an API call is built from. The scheme is read
 * from the running install on every call, so a new install takes effect at once.
 */
package com.helpshift.network.config.api;

import java.util.Locale;

/**
 * Values every API call carries. The base URL is the scheme only (the installed domain's, https
 * by default): the stored appId (the host) and the request path follow it as they are.
 */
public final class ApiConfig {
    private static final String SDK_VERSION = "4.0.0";

    public static String getBaseUrl() {
        return com.helpshift.storage.Storage.StorageHolder.getInstance().install.scheme;
    }

    /**
     * The device language as language-COUNTRY, or the language alone when there is no country.
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // Example: a default locale with language en and country US gives "en-US"; one with
        // language fr and no country gives "fr".
        return country.length() == 0 ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
