/*
 * Records HTTP exchanges passing through an OkHttp chain and stores them as RequestLogEntry files.
 * An exchange is stored only if the entry reports a Flipboard API request and a response came
 * back. The request proceeds first; any IOException is held back so logging can still run, then
 * rethrown. The entry gets the job id, method, status, size and a decoded, parsed copy of the
 * body, and goes to RequestLogStore.saveEntry. The caller always gets the original response or
 * exception.
 */
package flipboard.io

import android.support.v4.util.ArrayMap
import flipboard.base.JsonHelper
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.util.FlipLog
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

internal object RequestLogInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // The start time is taken before the request proceeds, so it marks when the request began;
        // RequestLogStore also uses it in the file name.
        val requestLogEntry = RequestLogEntry().apply {
            url = request.url().toString()
            startTimeUTC = System.currentTimeMillis()
        }


        var response: Response? = null
        var exception: IOException? = null
        // The exception is caught rather than left to propagate so the logging below still runs;
        // it is rethrown at the end.
        try {
            response = chain.proceed(request)
        } catch (e: IOException) {
            exception = e
        }

        if (requestLogEntry.isFlipboardApiRequest() && response != null) {
            try {
                requestLogEntry.apply {
                    flJobId = NetworkManager.getJobId(response)
                    httpMethod = request.method()
                    if (exception != null) {
                        this.response = ArrayMap<String, Any?>().apply {
                            put("exception", exception)
                        }
                    } else {
                        // A copy of the body is read here for logging, so the response handed back
                        // up the chain still has its body unread.
                        statusCode = response!!.code()
                        val responseBody = response.body()!!
                        // OkHttp reports -1 here when the length is unknown, for example with
                        // chunked responses.
                        responseSizeBytes = responseBody.contentLength()

                        // If network response is compressed, let's decompress it now.
                        var responseStream: InputStream = response.peekBody(Long.MAX_VALUE).byteStream()
                        val contentEncoding = response.header("Content-Encoding")

                        // The header is matched case-insensitively; a missing header or any other
                        // encoding leaves the stream as it is.
                        if (contentEncoding?.equals("gzip", ignoreCase = true) == true) {
                            responseStream = GZIPInputStream(responseStream)
                        } else if (contentEncoding?.equals("deflate", ignoreCase = true) == true) {
                            responseStream = InflaterInputStream(responseStream)
                        }

                        // Update-feed responses are read as a stream of separate objects, while
                        // every other response is parsed as one JSON map.
                        if (url.contains("updateFeed")) {
                            // Read the update feed response object by object into a list.
                            val data = JsonHelper.streamObjects(responseStream, Map::class.java)
                            // OutOfMemoryError is an Error, not an Exception, so the outer catch
                            // would miss it; it is handled here with a marker entry, and the
                            // finally block closes the stream either way.
                            try {
                                val streamed: List<*> = data.asSequence().toList()
                                this.response = ArrayMap<String, Any?>().apply { put("streamed", streamed) }
                            } catch (e: OutOfMemoryError) {
                                FlipLog.MAIN.error("Out of memory parsing network request response for debugging, %s", e)
                                e.printStackTrace()
                                this.response = ArrayMap<String, Any?>().apply {
                                    put("client-side error", "out of memory while parsing for this log entry")
                                }
                            } finally {
                                data.close()
                            }
                        } else {
                            this.response = JsonHelper.parse(responseStream, Map::class.java) as Map<String, Any>?

                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FlipLog.MAIN.debug("Request was: " + requestLogEntry.url)
                requestLogEntry.response = ArrayMap<String, Any?>().apply {
                    put("client-side error", e.message)
                }
            }
            // The entry is marked finished and saved even when building it failed.
            requestLogEntry.finished = true
            RequestLogStore.saveEntry(requestLogEntry)
        }

        if (exception != null) {
            throw exception
        }
        // The response is non-null here because a null exception means proceed returned normally.
        return response!!
    }
}
