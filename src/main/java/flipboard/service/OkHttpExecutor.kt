/*
 * Runs an OkHttp call synchronously through the Firebase performance wrapper and returns its
 * response, turning an IOException into an unchecked exception.
 */
package flipboard.service

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Call
import okhttp3.Response
import rx.functions.Func1
import java.io.IOException

/**
 * A [Func1] to execute a [Call]
 */
private object OkHttpExecutor : Func1<Any?, Any?> {
    override fun call(okHttpCall: Any?): Response? {
        try {
            return FirebasePerfOkHttpClient.execute(okHttpCall as Call)
        } catch (e: IOException) {
            e.printStackTrace()
            throw RuntimeException(e)
        }
    }
}
