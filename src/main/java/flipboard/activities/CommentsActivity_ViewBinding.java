/*
 * Wires CommentsActivity's bound fields from a source view: the input container, the mention input
 * and the send button, plus two dimension resources read as pixel sizes. A click on the button
 * calls addNewComment through a debouncing listener. unbind clears the view fields and the click
 * listener, and it may be called only once.
 */
package flipboard.activities;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLMentionEditText;

public final class CommentsActivity_ViewBinding implements Unbinder {
	private CommentsActivity target;

	private View fabView;

	public CommentsActivity_ViewBinding(final CommentsActivity target, View source) {
		this.target = target;

		target.inputContainer = Utils.findRequiredView(source, R.id.comments_input_container, "field 'inputContainer'");
		target.input = Utils.findRequiredViewAsType(source, R.id.comments_input, "field 'input'", FLMentionEditText.class);
		// A single lookup serves both the fab field and the click binding; the view is kept in
		// fabView so unbind can detach the listener.
		View view = Utils.findRequiredView(source, R.id.comments_input_fab, "field 'fab' and method 'addNewComment'");
		target.fab = Utils.castView(view, R.id.comments_input_fab, "field 'fab'", FloatingActionButton.class);
		fabView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public final void doClick(View clicked) {
				target.addNewComment();
			}
		});
		Context context = source.getContext();
		Resources res = context.getResources();
		target.actionbarSize = res.getDimensionPixelSize(R.dimen.action_bar_height);
		target.containerMargin = res.getDimensionPixelSize(R.dimen.container_margin);
	}

	@Override
	public void unbind() {
		CommentsActivity target = this.target;
		// A second unbind throws, because target is cleared on the first call.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.inputContainer = null;
		target.input = null;
		target.fab = null;

		fabView.setOnClickListener(null);
		fabView = null;
	}
}
