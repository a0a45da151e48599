/*
 * Binds an AttributionSmall to child views found under a root view. The constructor looks up the
 * title text, the topic tag and the overflow button by id and casts each to its type. It sends
 * debounced clicks on the overflow button to showItemActions. unbind nulls those fields and
 * detaches the click listener.
 */
package flipboard.gui.section;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;

public class AttributionSmall_ViewBinding implements Unbinder {
    private AttributionSmall target;
    /**
     * Kept so that unbind can still remove the click listener after the target's fields have been
     * nulled.
     */
    private View flipButtonView;

    public AttributionSmall_ViewBinding(final AttributionSmall attributionSmall, View view) {
        this.target = attributionSmall;
        attributionSmall.titleTextView = Utils.findRequiredViewAsType(view, R.id.attribution_title, "field 'titleTextView'", FLTextView.class);
        attributionSmall.topicTagView = Utils.findRequiredViewAsType(view, R.id.attribution_topic_tag, "field 'topicTagView'", TopicTagView.class);
        // One lookup serves both the field and the click method, so the error description names
        // both.
        View overflowView = Utils.findRequiredView(view, R.id.item_action_bar_overflow, "field 'flipButton' and method 'showItemActions'");
        attributionSmall.flipButton = Utils.castView(overflowView, R.id.item_action_bar_overflow, "field 'flipButton'", FLChameleonImageView.class);
        this.flipButtonView = overflowView;
        this.flipButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                attributionSmall.showItemActions(view);
            }
        });
    }

    @Override
    public void unbind() {
        AttributionSmall target = this.target;
        // A second call throws, because the first call nulled target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.titleTextView = null;
        target.topicTagView = null;
        target.flipButton = null;

        flipButtonView.setOnClickListener(null);
        flipButtonView = null;
    }
}
