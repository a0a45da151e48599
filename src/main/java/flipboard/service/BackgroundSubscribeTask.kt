/*
 * An AsyncTask whose background work subscribes to an empty Observable through
 * subscribeOnComputation and returns the resulting subscription.
 */
package flipboard.service

import android.os.AsyncTask
import rx.Observable
import flipboard.toolbox.subscribeOnComputation

internal class BackgroundSubscribeTask : AsyncTask<Any, Any, Any>() {
    public override fun doInBackground(vararg params: Any): Any = Observable.empty<Any>().subscribeOnComputation().subscribe()
}
