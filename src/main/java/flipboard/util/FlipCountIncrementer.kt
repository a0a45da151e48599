/*
 * Adds the size of each batch from HappyUserManager's flip subject to the stored flips-since-crash
 * count, treating a missing count as zero.
 */
package flipboard.util

import flipboard.service.FlipboardManager
import rx.functions.Action1

internal object FlipCountIncrementer : Action1<List<Any>> {
   override fun call(list: List<Any>) {
        FlipboardManager.instance.preferences.edit().putInt(HappyUserManager.flipsSinceCrashKey, FlipboardManager.instance.preferences.getInt(HappyUserManager.flipsSinceCrashKey, 0) + list.size).apply()
    }
}
