/*
 * Base frame for education cards whose content comes from an item of type E. The constructor
 * inflates the shared layout into this view and makes the view the click handler for the
 * background image and the button, so subclasses implement both onClick and bindItem. setItem
 * stores the item before calling bindItem, so bindItem reads it from the item field.
 */
package flipboard.gui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;

public abstract class GenericEducationView<E> extends FrameLayout implements View.OnClickListener {
  @BindView(R.id.edu_module_background)
  protected FLMediaView backgroundImageView;
  @BindView(R.id.edu_module_header_icon)
  protected ImageView headerIconView;
  @BindView(R.id.edu_module_title)
  protected FLTextView titleTextView;
  @BindView(R.id.edu_module_body)
  protected FLTextView bodyTextView;
  @BindView(R.id.edu_module_button)
  protected FLButton buttonView;
  protected E item;

  public GenericEducationView(Context context) {
    super(context, null, 0);

    View view = View.inflate(getContext(), R.layout.generic_education_view, this);
    ButterKnife.bind(view);
    backgroundImageView.setOnClickListener(this);
    buttonView.setOnClickListener(this);
  }

  public abstract void bindItem();

  public final void setItem(E item) {
    this.item = item;
    bindItem();
  }
}
