/*
 * Builds OkHttp requests through one builder factory and runs them synchronously inside
 * Observable.defer. Nothing touches the network until subscription, and each subscription makes
 * its own call on the subscribing thread. download hands the open body to the caller, fetchBytes
 * reads and closes it itself, and fetchHead asks only the client's cache.
 */
package flipboard.util;

import java.io.IOException;

import android.util.Pair;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rx.Observable;
import rx.functions.Func0;

/**
 * Plain HTTP requests with OkHttp, as observables that make the request when subscribed.
 */
public final class HttpUtil {

    private HttpUtil() {
    }

    public static Request.Builder newRequestBuilder() {
        return new Request.Builder();
    }

    /** The body of a GET of the URL; the subscriber must close it. Fails on an HTTP error. */
    public static Observable<ResponseBody> download(final String url, final OkHttpClient client) {
        // defer runs this again for every subscriber, and execute blocks, so subscribe on a
        // background scheduler.
        return Observable.defer(new Func0<Observable<ResponseBody>>() {
            @Override
            public Observable<ResponseBody> call() {
                try {
                    Response response = client.newCall(newRequestBuilder().url(url).build()).execute();
                    if (!response.isSuccessful()) {
                        // The failed response is closed here to release its connection, because it
                        // never reaches the subscriber.
                        response.close();
                        return Observable.error(new IOException("HTTP " + response.code() + " for " + url));
                    }
                    // The response stays open: the body streams from the connection until the
                    // subscriber closes it.
                    return Observable.just(response.body());
                } catch (IOException e) {
                    return Observable.error(e);
                }
            }
        });
    }

    /** The bytes a GET of the URL returns, with their content type. */
    public static Observable<Pair<byte[], String>> fetchBytes(final String url, final OkHttpClient client) {
        return Observable.defer(new Func0<Observable<Pair<byte[], String>>>() {
            @Override
            public Observable<Pair<byte[], String>> call() {
                try {
                    Response response = client.newCall(newRequestBuilder().url(url).build()).execute();
                    try {
                        if (!response.isSuccessful()) {
                            // The finally below also closes this response before the error reaches
                            // the subscriber.
                            return Observable.error(new IOException("HTTP " + response.code() + " for " + url));
                        }
                        ResponseBody body = response.body();
                        // Null when the server sent no content type; otherwise the full media
                        // type, parameters included, as MediaType.toString gives it.
                        String contentType = body.contentType() == null ? null : body.contentType().toString();
                        // bytes() reads the whole body into memory before the finally closes the
                        // response.
                        return Observable.just(new Pair<>(body.bytes(), contentType));
                    } finally {
                        response.close();
                    }
                } catch (IOException e) {
                    return Observable.error(e);
                }
            }
        });
    }

    /**
     * The response for the URL if the client's cache holds it (without going to the network),
     * its body closed; null if it isn't cached. Blocks.
     */
    public static Response fetchHead(String url, OkHttpClient client) {
        // With FORCE_CACHE, OkHttp answers only from its cache; a miss comes back as a 504
        // response, which isSuccessful rejects, so the method returns null.
        Request request = newRequestBuilder().url(url).cacheControl(CacheControl.FORCE_CACHE).build();
        try {
            Response response = client.newCall(request).execute();
            // Closed before returning, so callers can read the code and headers but not the body.
            response.close();
            return response.isSuccessful() ? response : null;
        } catch (IOException e) {
            return null;
        }
    }
}
