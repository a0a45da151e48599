/*
 * Numbers each sign-in screen and gives it a usage-tracking name.
 */
package flipboard.activities

enum class SignInStep(val index:Int, val usageName:String) {
    BUTTONS(0, "connect"),
    EMAIL_INPUT(1, "enter_credential"),
    DETAILS_INPUT(2, "create_profile")
}
