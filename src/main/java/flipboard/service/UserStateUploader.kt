/*
 * Uploads a user state by turning its data into JSON, URL-encoding that into a data= form field,
 * gzipping the body and sending it with the state's revision on the IO scheduler.
 */
package flipboard.service

import flipboard.base.JsonHelper
import flipboard.model.UserState
import flipboard.toolbox.WebUtils
import okhttp3.MediaType
import okhttp3.RequestBody
import rx.Observable
import rx.functions.Func1
import rx.schedulers.Schedulers

/**
 * A [Func1] to upload user state
 */
private class UserStateUploader internal constructor(private val service: FlapNetworkService?) : Func1<Any?, Any?> {

    override fun call(input: Any?): Observable<*>? {
        val userState = input as UserState
        val mediaType = MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8")
        val query = "data=" + WebUtils.urlEncode(JsonHelper.toJson(userState.state.data))
        val body = RequestBody.create(mediaType, query.toByteArray(Charsets.UTF_8))
        val gzippedBody = GzipRequestBody(body)
        // A null revision is passed on as null, and a null service makes the !! throw here.
        return service!!.client.putUserState(userState.state.revision?.toInt(), gzippedBody).subscribeOn(Schedulers.io())
    }
}
