/*
 * Holds, for each stage of the email login or signup flow, the string resources for its header,
 * its subheader and its action button.
 */
package flipboard.activities

import flipboard.app.R

enum class LoginStep(val headerTextResId: Int, val subheaderTextResId: Int, val buttonTextResId: Int) {
    INPUT_EMAIL(R.string.first_launch_cover_title, R.string.fl_account_login_or_signup,
            R.string.next_button),
    /**
     * The login stage reuses its sign-in title as the button label.
     */
    INPUT_PASSWORD_LOGIN(R.string.first_launch_cover_page_sign_in, R.string.fl_account_login_subheader,
            R.string.first_launch_cover_page_sign_in),
    INPUT_PASSWORD_SIGNUP(R.string.fl_account_create_button_title, R.string.fl_account_signup_subheader,
            R.string.fl_account_create_button_title)
}
