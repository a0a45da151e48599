/*
 * Inflates the search box layout into itself and keeps its background and content views in public
 * fields, so callers can move each one on its own.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import flipboard.app.R;

/**
 * The search box on a TOC page: a box background with the search icon and hint on top of it.
 * The page animates the two apart when the box is clicked (the content slides, the background
 * widens), so both are reachable here.
 */
public class TOCSearchBoxContainer extends FrameLayout {

    public final View boxBackground;
    public final View boxContent;

    public TOCSearchBoxContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this container as root makes the layout's views its children, so the two
        // lookups below find them; a missing id leaves the field null.
        inflate(context, R.layout.toc_search_box, this);
        boxBackground = findViewById(R.id.toc_search_box_background);
        boxContent = findViewById(R.id.toc_search_box_content);
    }
}
