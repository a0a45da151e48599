package flipboard.service

import android.os.Bundle
import flipboard.model.flapresponse.ShortenURLResponse
import rx.functions.Action1

/**
 * An [Action1] that copies shortened URL from URL shortening response into the given bundle.
 */
class ShortenUrlLinkSaver(private val bundle: Bundle?) : Action1<Any?> {

    override fun call(result: Any?) {
        val response = result as ShortenURLResponse
        if (response.success && bundle != null) {
            // Add shortened URL if successful
            bundle.putString("flipboard.extra.reference.link", response.result)
        }
    }
}
