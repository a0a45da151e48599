/*
 * Holds one mutable string key, exposed to Java as a static field.
 */
package flipboard.gui.section

object InviteExtras {

    @JvmField
    var extraInvite = "extra_invite"

}
