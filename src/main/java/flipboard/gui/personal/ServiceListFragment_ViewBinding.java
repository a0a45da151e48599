/*
 * Binds the toolbar and list fields of ServiceListFragment from its layout; unbind nulls them and
 * throws if called twice.
 */
package flipboard.gui.personal;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;

public class ServiceListFragment_ViewBinding implements Unbinder {
    private ServiceListFragment target;

    public ServiceListFragment_ViewBinding(ServiceListFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is missing or the view has another class, so
        // content_drawer_menu must hold an FLToolbar and a ListView with these ids.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", FLToolbar.class);
        target.serviceList = Utils.findRequiredViewAsType(source, R.id.menu_list_common, "field 'serviceList'", ListView.class);
    }

    @Override
    public void unbind() {
        ServiceListFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.serviceList = null;
    }
}
