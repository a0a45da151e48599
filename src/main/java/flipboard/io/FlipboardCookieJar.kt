/*
 * Keeps cookies in memory, and only for the two service hosts. Each response from them replaces
 * the whole stored list rather than merging into it. Only requests to those hosts get the list
 * back; every other host gets none.
 */
package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class FlipboardCookieJar : CookieJar {

    private var cookieStore = listOf<Cookie>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (isFlipboardUrl(url)) {
            cookieStore = cookies
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return if (isFlipboardUrl(url)) cookieStore else listOf()
    }

    private fun isFlipboardUrl(url: HttpUrl): Boolean {
        val host = url.host()
        return host == "prod.service.example" || host == "staging.service.example"
    }

}
