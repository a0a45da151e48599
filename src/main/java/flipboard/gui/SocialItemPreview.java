/*
 * A preview card that inflates its own layout with an image, label container, source and title,
 * then binds those children to fields with ButterKnife. Built in code, it binds in the
 * constructor. Built from XML, it binds in onFinishInflate.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;

public class SocialItemPreview extends FrameLayout {
    @BindView(R.id.preview_image)
    public FLMediaView imageView;
    @BindView(R.id.preview_label_container)
    LinearLayout labelContainer;
    @BindView(R.id.preview_source)
    public FLTextView sourceView;
    @BindView(R.id.preview_title)
    public FLTextView titleView;

    public SocialItemPreview(Context context) {
        super(context);
        // Every constructor inflates the layout, so the children exist before they are bound.
        // A view created in code never gets onFinishInflate, so it binds here.
        inflateLayout();
        ButterKnife.bind(this);
    }

    public SocialItemPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public SocialItemPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout();
    }

    private void inflateLayout() {
        // Passing this as the root attaches the layout's views directly as children of this
        // FrameLayout.
        inflate(getContext(), R.layout.social_item_preview, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // On the XML path the bound fields stay null until this runs.
        ButterKnife.bind(this);
    }
}
