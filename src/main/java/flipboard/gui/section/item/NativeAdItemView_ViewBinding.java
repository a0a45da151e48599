/*
 * Fills NativeAdItemView's bound fields with views looked up by id in the source view, and sends
 * clicks on the call-to-action view to onCallToActionClick through a debouncing listener. unbind
 * releases the target and that listener, and can run only once.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLButton;
import flipboard.gui.FLTextView;

public class NativeAdItemView_ViewBinding implements Unbinder {
    private NativeAdItemView target;

    /**
     * Kept so unbind can remove the click listener it installed.
     */
    private View callToActionView;

    public NativeAdItemView_ViewBinding(NativeAdItemView target, View source) {
        this.target = target;

        target.promotedTextView = Utils
                .findRequiredViewAsType(source, R.id.item_native_ad_promoted_text, "field 'promotedTextView'", FLTextView.class);
        target.gradientView = Utils.findRequiredView(source, R.id.item_native_ad_gradient,
                "field 'gradientView'");
        View view;
        view = Utils.findRequiredView(source, R.id.item_native_ad_call_to_action,
                "field 'callToActionButton' and method 'onCallToActionClick'");
        target.callToActionButton = Utils.castView(view, R.id.item_native_ad_call_to_action,
                "field 'callToActionButton'", FLButton.class);
        callToActionView = view;
        // ButterKnife's debouncing listener ignores clicks that arrive right after one it has just
        // handled.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View p0) {
                target.onCallToActionClick();
            }
        });
        target.container = Utils
                .findRequiredViewAsType(source, R.id.item_native_ad_center_container, "field 'container'", ViewGroup.class);
    }

    @Override
    public void unbind() {
        NativeAdItemView target = this.target;
        // A second unbind throws, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.gradientView = null;
        target.callToActionButton = null;

        callToActionView.setOnClickListener(null);
        callToActionView = null;
    }
}
