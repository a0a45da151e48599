/*
 * Wraps a request body so its bytes are compressed with a Deflater while being written, keeping
 * the inner content type.
 */
package flipboard.service

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.DeflaterSink
import okio.Okio
import java.io.IOException
import java.util.zip.Deflater

class GzipRequestBody(private val requestBody: RequestBody) : RequestBody() {

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val gzipSink = Okio.buffer(DeflaterSink(sink, Deflater()))
        gzipSink.use { requestBody.writeTo(it) }
    }

    override fun contentLength(): Long {
        // -1 marks the length as unknown, since the compressed size is known only after writing.
        return -1
    }
}
