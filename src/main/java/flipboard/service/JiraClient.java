/*
 * Builds, once per process, a Retrofit proxy for the issue tracker's REST API and gives the same
 * instance to every caller. getService puts together an OkHttp client, an RxJava call adapter and
 * the app's response converter. Service declares a user search whose results arrive as an
 * Observable of User models that carry an email address.
 */
package flipboard.service;

import flipboard.base.BaseModel;
import flipboard.base.ResponseConverterFactory;

import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

/**
 * Client of the issue tracker that bug reports are filed in.
 */
public final class JiraClient {
    /**
     * The issue tracker's host (the one {@link flipboard.model.RequestLogEntry} keeps apart from
     * the API requests).
     */
    private static final String BASE_URL = "https://jira.newsapp.example/";

    private static Service service;

    private JiraClient() {
    }

    /**
     * The tracker's API, created on first use.
     */
    public static synchronized Service getService() {
        // The method is synchronized on the class, so two threads calling at once still create
        // only one proxy. Later calls skip the build and return the stored one.
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(new OkHttpClient())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(new ResponseConverterFactory())
                    .build()
                    .create(Service.class);
        }
        return service;
    }

    /**
     * Retrofit implements this interface at runtime. Each method's annotations give the path
     * relative to BASE_URL and the query parameter that carries its argument.
     */
    public interface Service {
        /**
         * The tracker's users whose name or email address matches the text.
         */
        @GET("rest/api/2/user/search")
        Observable<List<User>> findUser(@Query("username") String text);
    }

    /**
     * A user of the issue tracker.
     */
    public static final class User extends BaseModel {
        public String emailAddress;
    }
}
