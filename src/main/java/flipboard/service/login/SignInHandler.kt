/*
 * Starts a service's sign-in from an activity and claims that service's activity results by
 * returning true.
 */
package flipboard.service.login

import android.app.Activity
import android.content.Intent

interface SignInHandler {
    fun startSignIn(activity: Activity)

    fun handleResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?): Boolean
}
