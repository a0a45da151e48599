/*
 * Connects a TopicHeaderView to its title and follower-count views by id, failing with the quoted
 * field description if either is missing or of the wrong type. unbind nulls both fields and throws
 * IllegalStateException if called a second time.
 */
package flipboard.gui.section.header;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLTextView;

public class TopicHeaderView_ViewBinding implements Unbinder {
  private TopicHeaderView target;

  public TopicHeaderView_ViewBinding(TopicHeaderView target, View source) {
    this.target = target;

    target.topicTextView = Utils.findRequiredViewAsType(source, R.id.topic_header_tag, "field 'topicTextView'", FLTextView.class);
    target.followerCountTextView = Utils.findRequiredViewAsType(source, R.id.topic_header_follower_count, "field 'followerCountTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    TopicHeaderView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topicTextView = null;
    target.followerCountTextView = null;
  }
}
