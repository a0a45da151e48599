/*
 * Adds identity query parameters to each request: a newly generated job id, the current user id,
 * the udid and the tuuid.
 */
package flipboard.service

import okhttp3.Interceptor
import okhttp3.Response

internal object IdentityInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var httpUrl = chain.request().url()

        val urlBuilder = httpUrl.newBuilder()
        val userId = FlipboardManager.instance.currentUser.uid

        urlBuilder.addQueryParameter("jobid", FlipboardManager.instance.networkManager.generateJobId())
        urlBuilder.addQueryParameter("userid", userId)

        urlBuilder.addQueryParameter("udid", FlipboardManager.instance.udid)

        urlBuilder.addQueryParameter("tuuid", FlipboardManager.instance.tuuid)

        // A literal {uid} path segment is replaced with the user id, but only after the first
        // segment, because index 0 fails the > 0 check.
        if (httpUrl.pathSegments().indexOf("{uid}") > 0) {
            urlBuilder.setPathSegment(httpUrl.pathSegments().indexOf("{uid}"), userId)
        }

        httpUrl = urlBuilder.build()

        val request = chain.request().newBuilder().url(httpUrl).build()
        return chain.proceed(request)
    }

}
