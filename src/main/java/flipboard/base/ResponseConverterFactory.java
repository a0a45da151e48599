/*
 * Turns each Retrofit response body into the type that the service method declares. It reads the
 * body's character stream with the shared Gson instance.
 */
package flipboard.base;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter over the app's JSON ({@link JsonHelper}): response bodies become the
 * declared model type.
 */
public class ResponseConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody body) throws IOException {
                try {
                    return JsonHelper.GSON.fromJson(body.charStream(), type);
                } finally {
                    // Closing the body in finally releases it even when Gson throws partway
                    // through parsing.
                    body.close();
                }
            }
        };
    }
}
