/*
 * Sets an Interstitial's serviceLogo from the interstitial_logo view under a root view, typed as
 * FLMediaView, and clears it again on unbind. A missing id makes the lookup throw, and a second
 * unbind throws IllegalStateException.
 */
package flipboard.gui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;

public class Interstitial_ViewBinding implements Unbinder {
    private Interstitial target;

    public Interstitial_ViewBinding(Interstitial interstitial, View view) {
        this.target = interstitial;
        interstitial.serviceLogo = Utils.findRequiredViewAsType(view, R.id.interstitial_logo, "field 'serviceLogo'", FLMediaView.class);
    }

    @Override
    public void unbind() {
        Interstitial interstitial = this.target;
        if (interstitial == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        interstitial.serviceLogo = null;
    }
}
