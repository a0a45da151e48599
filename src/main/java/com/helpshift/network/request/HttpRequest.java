/*
 * Carries one request, together with the fixed connection settings, user agent and content type
 * that a transport sets on every call. encodeParams builds both the GET query string and the POST
 * body.
 */
package com.helpshift.network.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One API call: method 0 is GET (params in the query string), method 1 is POST (params as a form
 * body). The path is appended to the base URL and appId as it is.
 */
public final class HttpRequest {
    public final int method;
    public final String path;
    private final Map<String, String> params;

    public HttpRequest(int method, String path, Map<String, String> params) {
        this.method = method;
        this.path = path;
        this.params = params;
    }

    public final String getPath() {
        return path;
    }

    public final Map<String, String> getParams() {
        return params;
    }

    /**
     * Any method value other than 1 is named GET.
     */
    public final String getMethodName() {
        return method == 1 ? "POST" : "GET";
    }

    /**
     * The form body of a POST: the same encoding as the query string of a GET.
     */
    public final String getBody() {
        return encodeParams(params);
    }

    /**
     * Joins the params as name=value pairs with '&', both parts URL-encoded as UTF-8.
     */
    public static String encodeParams(Map<String, String> params) {
        StringBuilder result = new StringBuilder();
        // A null map gives an empty string, so a GET has no query and a POST has an empty body.
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The separator goes before every pair but the first, and pairs follow the map's
                // iteration order. Example: {q="a b"} gives "q=a+b", because URLEncoder turns a
                // space into '+'.
                if (result.length() > 0) {
                    result.append('&');
                }
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append('=');
                // A null value is sent as an empty one, giving "key=".
                result.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
        return result.toString();
    }

    public static int getConnectTimeout() {
        return 5000;
    }

    public static int getReadTimeout() {
        return 10000;
    }

    public static boolean getUseCaches() {
        return false;
    }

    public static boolean getDoInput() {
        return true;
    }

    public static String getUserAgent() {
        // Example: "Helpshift-Android/4.0.0 (Android " followed by the device's release and ")".
        return "Helpshift-Android/" + com.helpshift.network.config.api.ApiConfig.getSdkVersion() + " (Android " + android.os.Build.VERSION.RELEASE + ")";
    }

    public static String getContentType() {
        // Matches the encoding that getBody produces.
        return "application/x-www-form-urlencoded; charset=utf-8";
    }
}
