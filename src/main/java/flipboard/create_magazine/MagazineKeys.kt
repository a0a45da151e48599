/*
 * String keys for magazine values; exposed to Java as static getters on a class named
 * MagazineKeys.
 */
@file:JvmName("MagazineKeys")

package flipboard.create_magazine

val magazineIdKey = "magazine_id"
val magazineWasGroupKey = "magazine_was_group"
val addToHomeKey = "add_to_home"
val magazineTypeKey = "magazine_type"
