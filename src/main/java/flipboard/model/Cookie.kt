/*
 * Holds a cookie's name, domain and value; as a data class, its equality compares all three.
 */
package flipboard.model

import flipboard.base.BaseModel

data class Cookie(
    val name: String,
    val domain: String,
    val value: String) : BaseModel()
