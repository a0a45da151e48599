/*
 * Holds the server's answer to an email check: a validity flag, an error code, and two known
 * error-code constants.
 */
package flipboard.model.flapresponse

import flipboard.base.BaseModel

class CheckEmailResponse(
        val valid: Boolean = false,
        val errorcode: Int) : BaseModel() {

    companion object {
        var ERRORCODE_INVALID_EMAIL_ADDRESS = 3108
            private set
        var ERRORCODE_ACCOUNT_ALREADY_EXISTS = 3109
            private set
    }
}
