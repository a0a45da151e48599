/*
 * Connects FlipComposeActivity to its layout. The constructor finds each required view, stores it
 * in the activity's fields, and attaches click, focus and text-change listeners that forward to
 * the activity's handlers. Photo and link each have two views, a small one and a full layout,
 * routed to the same method (takePhoto or showWebview), which receives the tapped view. The
 * binding keeps its own references to every view it put a listener on, and to the text watcher, so
 * unbind can detach exactly those. unbind can run only once.
 */
package flipboard.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLEditText;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;

public class FlipComposeActivity_ViewBinding implements Unbinder {
  private FlipComposeActivity target;

  /**
   * Kept because removing a text watcher needs the same instance that was added.
   */
  private TextWatcher commentTextWatcher;
  private View commentEditTextView;
  private View postButtonView;
  private View smallCameraView;
  private View photoLayoutView;
  private View smallLinkView;
  private View linkLayoutView;

  public FlipComposeActivity_ViewBinding(final FlipComposeActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an exception naming the field or method if the layout lacks
    // that id, so the layout must contain every view bound here.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", FLToolbar.class);
    // The post button is both a field and a click target. Its debouncing listener drops clicks
    // that follow too quickly, so a fast double tap calls onPostClick once.
    view = Utils.findRequiredView(source, R.id.flip_compose_post_button, "field 'postButton' and method 'onPostClick'");
    target.postButton = Utils.castView(view, R.id.flip_compose_post_button, "field 'postButton'", FLTextView.class);
    postButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPostClick();
      }
    });
    target.avatar = Utils.findRequiredViewAsType(source, R.id.account_avatar, "field 'avatar'", ImageView.class);
    target.userName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'userName'", FLTextView.class);
    // One view serves three bindings: the commentEditText field, a focus listener and a text
    // watcher.
    view = Utils.findRequiredView(source, R.id.flip_button_edit_text, "field 'commentEditText', method 'onCommentFocusChange', and method 'onCommentTextChange'");
    target.commentEditText = Utils.castView(view, R.id.flip_button_edit_text, "field 'commentEditText'", FLEditText.class);
    commentEditTextView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.onCommentFocusChange(v, hasFocus);
      }
    });
    // Only onTextChanged is forwarded, with its arguments unchanged; the before and after
    // callbacks do nothing. The watcher is added to the comment view just after this.
    commentTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onCommentTextChange(s, start, before, count);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(commentTextWatcher);
    target.userInfoLayout = Utils.findRequiredViewAsType(source, R.id.flip_compose_vert_linear_layout, "field 'userInfoLayout'", LinearLayout.class);
    // avatarColorRect and rootLayout are bound as plain views, with no type check.
    target.avatarColorRect = Utils.findRequiredView(source, R.id.avatar_rectangle_color, "field 'avatarColorRect'");
    target.imageFullScreen = Utils.findRequiredViewAsType(source, R.id.flip_compose_image_fullscreen, "field 'imageFullScreen'", FLMediaView.class);
    target.bottomOptionsLayout = Utils.findRequiredViewAsType(source, R.id.flip_compose_lower_layout, "field 'bottomOptionsLayout'", RelativeLayout.class);
    target.cameraIcon = Utils.findRequiredViewAsType(source, R.id.camera_icon, "field 'cameraIcon'", FLMediaView.class);
    target.linkIcon = Utils.findRequiredViewAsType(source, R.id.link_icon, "field 'linkIcon'", FLMediaView.class);
    target.minimizedBottomLayout = Utils.findRequiredViewAsType(source, R.id.flip_compose_minimized_bottom, "field 'minimizedBottomLayout'", LinearLayout.class);
    target.minimizedPhoto = Utils.findRequiredViewAsType(source, R.id.flip_compose_minimized_camera, "field 'minimizedPhoto'", FLMediaView.class);
    target.minimizedLink = Utils.findRequiredViewAsType(source, R.id.flip_compose_minimized_link, "field 'minimizedLink'", FLMediaView.class);
    target.triangle = Utils.findRequiredViewAsType(source, R.id.triangle, "field 'triangle'", TriangleView.class);
    target.rootLayout = Utils.findRequiredView(source, R.id.root_layout, "field 'rootLayout'");
    // Both photo views call takePhoto, and both link views below call showWebview, each passing
    // the view that was tapped.
    view = Utils.findRequiredView(source, R.id.relative_layout_small_camera, "method 'takePhoto'");
    smallCameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.takePhoto(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.linear_photo_layout, "method 'takePhoto'");
    photoLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.takePhoto(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.relative_layout_small_link, "method 'showWebview'");
    smallLinkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showWebview(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.linear_link_layout, "method 'showWebview'");
    linkLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showWebview(v);
      }
    });
  }

  public void unbind() {
    FlipComposeActivity target = this.target;
    // Clearing target first makes any later unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field assigned in the constructor is nulled, so the activity holds no views after
    // unbind.
    target.toolbar = null;
    target.postButton = null;
    target.avatar = null;
    target.userName = null;
    target.commentEditText = null;
    target.userInfoLayout = null;
    target.avatarColorRect = null;
    target.imageFullScreen = null;
    target.bottomOptionsLayout = null;
    target.cameraIcon = null;
    target.linkIcon = null;
    target.minimizedBottomLayout = null;
    target.minimizedPhoto = null;
    target.minimizedLink = null;
    target.triangle = null;
    target.rootLayout = null;

    ((TextView) commentEditTextView).removeTextChangedListener(commentTextWatcher);
    commentTextWatcher = null;
    commentEditTextView = null;
    // Each click listener is removed before its view reference is dropped, so the views no longer
    // call back into the old target.
    postButtonView.setOnClickListener(null);
    postButtonView = null;
    smallCameraView.setOnClickListener(null);
    smallCameraView = null;
    photoLayoutView.setOnClickListener(null);
    photoLayoutView = null;
    smallLinkView.setOnClickListener(null);
    smallLinkView = null;
    linkLayoutView.setOnClickListener(null);
    linkLayoutView = null;
  }
}
