/*
 * Visibility values that Gson maps to "public" and "private"; toString returns the same key.
 */
package flipboard.service

import com.google.gson.annotations.SerializedName

enum class MagazineVisibility(val key: String) {
    @SerializedName("public") publicMagazine("public"),
    @SerializedName("private") privateMagazine("private");

    override fun toString(): String = key
}
