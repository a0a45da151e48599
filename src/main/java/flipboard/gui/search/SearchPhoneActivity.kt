/*
 * Hosts the search screen: onCreate builds a SearchController and shows its root view. onCreate,
 * onStart and onResume each record their time in the app start trace under this class name.
 */
package flipboard.gui.search

import android.os.Bundle
import com.google.firebase.perf.metrics.AppStartTrace
import flipboard.activities.FlipboardActivity

class SearchPhoneActivity : FlipboardActivity() {

    override fun getScreenName(): String {
        return "search"
    }

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The start time is recorded before the super call, so the trace includes the base class
        // setup.
        AppStartTrace.setLauncherActivityOnCreateTime(SearchPhoneActivity::class.java.name)
        super.onCreate(savedInstanceState)

        setContentView(SearchController(this@SearchPhoneActivity).rootView)
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(SearchPhoneActivity::class.java.name)
        super.onStart()
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(SearchPhoneActivity::class.java.name)
        super.onResume()
    }

}
