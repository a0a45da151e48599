package flipboard.gui.section.header;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLTextView;

/**
 * Binds the topic title and follower count views by their layout ids.
 */
public class TopicHeaderView_ViewBinding implements Unbinder {
  private TopicHeaderView target;

  public TopicHeaderView_ViewBinding(TopicHeaderView target, View source) {
    this.target = target;

    target.topicTextView = Utils.b(source, R.id.topic_header_tag, "field 'topicTextView'", FLTextView.class);
    target.followerCountTextView = Utils.b(source, R.id.topic_header_follower_count, "field 'followerCountTextView'", TextView.class);
  }
}
