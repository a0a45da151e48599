package flipboard.util;

import java.io.IOException;

/**
 * Marks every response as publicly cacheable for a long time, whatever caching headers
 * the server sent.
 */
public final class CacheControlInterceptor implements okhttp3.Interceptor {
    @Override
    public okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
        // The request is sent unchanged, and only the response headers are rewritten.
        okhttp3.Response response = chain.proceed(chain.request().newBuilder().build());

        return response.newBuilder()
                .header("Cache-Control", "public,max-age=30758400")
                .build();
    }
}
