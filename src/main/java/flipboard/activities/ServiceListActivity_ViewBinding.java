package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;

import flipboard.app.R;

public class ServiceListActivity_ViewBinding implements Unbinder {
    private ServiceListActivity target;

    /**
     * Binds the container whose id is used when adding the fragment.
     */
    public ServiceListActivity_ViewBinding(ServiceListActivity target, View source) {
        this.target = target;

        target.fragmentContainer = butterknife.a.b_2.a(source, R.id.fragment_container, "field 'fragmentContainer'");
    }

}
