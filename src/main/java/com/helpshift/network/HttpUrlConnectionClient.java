/*
 * Executes one HttpRequest over HttpURLConnection against the configured API base URL for the
 * installed app. execute checks the stored install, builds the URL, opens a Firebase Performance
 * instrumented connection, and then incorporateHeaders sets headers, timeouts and method and, for
 * method 1, writes the body. Reading the response code sends the request; the status, the first
 * value of each header and an open body stream from readBody are packed into an HttpResponse.
 * Storage supplies the app id and the ETag map.
 */
package com.helpshift.network;

import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.helpshift.exception.HelpshiftException;
import com.helpshift.network.config.api.ApiConfig;
import com.helpshift.network.request.HttpRequest;
import com.helpshift.storage.Storage;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class HttpUrlConnectionClient implements HttpClient {

    @Override
    public final HttpResponse execute(HttpRequest request) throws HelpshiftException, IOException {
        // Precondition: without stored install data no URL can be built, so the call fails before
        // any network work.
        if (!Storage.StorageHolder.getInstance().install.isInstalled()) {
            throw new HelpshiftException("Install information missing");
        }

        // Parts are joined with no separators, so the base URL and the path must carry their own
        // slashes.
        String uri = ApiConfig.getBaseUrl() + Storage.StorageHolder.getInstance().install.appId + request.getPath();

        // method 0 carries its parameters in the query string
        if (request.method == 0) {
            uri += "?" + HttpRequest.encodeParams(request.getParams());
        }

        URL url = new URL(uri);
        final HttpURLConnection connection;
        if ("https://".equals(ApiConfig.getBaseUrl())) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // API levels 16 to 19 support TLS 1.2 without enabling it by default, so each socket
            // from the wrapped factory gets it turned on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                SSLSocketFactory defaultFactory = httpsConnection.getSSLSocketFactory();
                httpsConnection.setSSLSocketFactory(new Tls12SocketFactory(defaultFactory));
            }
            connection = httpsConnection;
        } else {
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        }
        // Headers, method and any body must be set before getResponseCode, which sends the request
        // and locks the connection's settings.
        incorporateHeaders(connection, request);


        // HttpURLConnection returns -1 when no valid HTTP status line could be read.
        if (connection.getResponseCode() == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }

        StatusLine statusLine = new StatusLine(connection.getResponseCode(), connection.getResponseMessage());
        HttpResponse response = new HttpResponse(statusLine);

        boolean hasGzipContent = false;
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            // The null key holds the status line, so it is skipped; only the first value of each
            // header is kept.
            if (entry.getKey() != null) {
                // The header name is matched case-sensitively, but the gzip value is matched in
                // any case.
                if (entry.getKey().equals("Content-Encoding") &&
                        entry.getValue().get(0).equalsIgnoreCase("gzip")) {
                    hasGzipContent = true;
                }
                HttpHeader header = new HttpHeader(entry.getKey(), entry.getValue().get(0));
                response.headers.add(header);
            }
        }

        // The body stream stays open, and the caller must release it through ResponseBody.close.
        response.body = readBody(connection, hasGzipContent);
        return response;
    }

    private static ResponseBody readBody(HttpURLConnection connection, boolean hasGzipContent) {
        ResponseBody body = new ResponseBody();

        InputStream input;
        try {
            if (hasGzipContent) {
                // getInputStream throws for error statuses such as 404; the catch then falls back
                // to the error stream, which is never gunzipped and may be null.
                input = new GZIPInputStream(new BufferedInputStream(connection.getInputStream()));
            } else {
                input = new BufferedInputStream(connection.getInputStream());
            }
        } catch (IOException ioE) {
            input = connection.getErrorStream();
        }

        body.stream = input;
        // This is -1 when the length is unknown, and for gzip it is the compressed size.
        body.length = connection.getContentLength();
        body.encoding = connection.getContentEncoding();
        body.contentType = connection.getContentType();
        return body;
    }

    private static void incorporateHeaders(HttpURLConnection connection, HttpRequest request) throws HelpshiftException, IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", ApiConfig.getLanguage());
        headers.put("Accept-Encoding", "gzip");
        headers.put("X-HS-V", "Helpshift-Android/" + ApiConfig.getSdkVersion());

        // method 0 may be answered from the stored ETag, method 1 sends a form body
        if (request.method == 0) {
            String key = request.path;
            // ETags are keyed by the request's path field; if the tag is missing or empty, no
            // If-None-Match header is sent.
            String value = Storage.StorageHolder.getInstance().eTags.tags.get(key);
            if (!TextUtils.isEmpty(value)) {
                headers.put("If-None-Match", value);
            }
        } else if (request.method == 1) {
            headers.put("Content-type", "application/x-www-form-urlencoded");
        }

        // Iteration order of the HashMap is unspecified, so the headers are added in no fixed
        // order.
        for (String key : headers.keySet()) {
            connection.addRequestProperty(key, headers.get(key));
        }

        connection.setConnectTimeout(HttpRequest.getConnectTimeout());
        connection.setReadTimeout(HttpRequest.getReadTimeout());
        connection.setUseCaches(HttpRequest.getUseCaches());
        connection.setDoInput(HttpRequest.getDoInput());
        connection.setRequestProperty("User-Agent", HttpRequest.getUserAgent());
        connection.setRequestMethod(request.getMethodName());

        if (request.method == 1) {
            connection.setDoOutput(request.method == 1);
            // setRequestProperty replaces the form content type added above with the value from
            // HttpRequest.getContentType().
            connection.setRequestProperty("Content-type", HttpRequest.getContentType());
            OutputStream stream = connection.getOutputStream();
            // The body is written as UTF-8 text, and closing the writer finishes the upload before
            // the response is read.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
            writer.write(request.getBody());
            writer.flush();
            writer.close();
            stream.close();
        }
    }
}
