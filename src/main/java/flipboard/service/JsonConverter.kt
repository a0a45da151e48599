/*
 * Implements JsonSerializer by forwarding both serialization and typed deserialization straight to
 * JsonHelper.
 */
package flipboard.service

import com.flipboard.json.JsonSerializer
import flipboard.base.JsonHelper

internal class JsonConverter : JsonSerializer {
    override fun <T> toJson(`object`: T): String {
        return JsonHelper.toJson(`object`)
    }

    override fun <T> fromJson(string: String, type: Class<T>): T {
        return JsonHelper.fromJson(string, type)
    }
}
