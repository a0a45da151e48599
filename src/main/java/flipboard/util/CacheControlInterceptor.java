package flipboard.util;

import java.io.IOException;

/**
 * Marks every response as publicly cacheable for a long time, whatever caching headers
 * the server sent.
 */
public final class CacheControlInterceptor implements c.u {
    @Override
    public c.ac a(c.u.a_2 chain) throws IOException {
        // The request is sent unchanged, and only the response headers are rewritten.
        c.ac response = chain.a(chain.a().d().a());

        return response.f()
                .a("Cache-Control", "public,max-age=30758400")
                .a();
    }
}
