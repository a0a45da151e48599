/*
 * Widget variant that builds every RemoteViews from fixed small layouts and ignores the manager
 * and widget id it is handed, so the same three layouts appear whatever size the host gives it. It
 * also reports items unconditionally.
 */
package flipboard.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import flipboard.app.R;

/**
 * Small (one tile) widget for Flipboard: always the small layouts, whatever size it is given.
 */
public class FlipboardWidgetSmall extends FlipboardWidget {

    @Override
    final boolean hasItems() {
        // Fixed true; this class never reports an empty state, whatever content is loaded.
        return true;
    }

    @Override
    final RemoteViews createViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), R.layout.appwidget_small);
    }

    @Override
    final RemoteViews createDefaultViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The sample tile uses its own one-tile layout, separate from the content layout above.
        return new RemoteViews(context.getPackageName(), R.layout.appwidget_sample_one_tile_small);
    }

    @Override
    final RemoteViews createLogoViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        return new RemoteViews(context.getPackageName(), R.layout.appwidget_loading_small);
    }
}
