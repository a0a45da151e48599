/*
 * Builds the RemoteViews for one widget instance by reading its size class from getWidgetSize and
 * picking a layout: live content, sample placeholder content, or a loading logo. The three factory
 * methods each map sizes to layouts on their own, so one size can land in different families in
 * each.
 */
package flipboard.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import flipboard.app.R;

import java.util.Locale;

/**
 * Medium sized widget for Flipboard.
 */
public class FlipboardWidgetMedium extends FlipboardWidget {

    @Override
    final boolean hasItems() {
        // Returns true unconditionally, without consulting FlipboardWidgetManager's item list.
        return true;
    }

    @Override
    final RemoteViews createViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Any size other than LARGE or SMALL, including WIDE, falls through to the medium layout
        // below.
        int widgetSize = getWidgetSize(appWidgetManager, appWidgetId);
        RemoteViews views;
        if (widgetSize == FlipboardWidget.WidgetSize.LARGE){
            views = new RemoteViews(context.getPackageName(), R.layout.appwidget_large);
        } else if (widgetSize == FlipboardWidget.WidgetSize.SMALL) {
            views = new RemoteViews(context.getPackageName(), R.layout.appwidget_small);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.appwidget_medium);
        }
        return views;
    }

    @Override
    final RemoteViews createDefaultViews(final Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        int widgetSize = getWidgetSize(appWidgetManager, appWidgetId);
        RemoteViews views;
        // WIDE is grouped with LARGE here, unlike createViews, where WIDE gets the medium layout.
        if (widgetSize == FlipboardWidget.WidgetSize.LARGE || widgetSize == FlipboardWidget.WidgetSize.WIDE) {
            views = new RemoteViews(context.getPackageName(), R.layout.appwidget_sample_large);
            views.setTextViewText(R.id.appwidget_cat_text_social, context.getString(R.string.appwidget_v2_cat_facebook));
            // Only a default-locale country of "us" (any case) swaps the sports tile image; all
            // others keep the layout's own drawable.
            if ("us".equalsIgnoreCase(Locale.getDefault().getCountry())) {
                views.setImageViewResource(R.id.appwidget_cat_image_sports, R.drawable.sports_baseball);
            }
        } else if (widgetSize == FlipboardWidget.WidgetSize.SMALL) {
            views = new RemoteViews(context.getPackageName(), R.layout.appwidget_sample_one_tile_small);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.appwidget_sample_medium);
        }
        return views;
    }

    @Override
    public final RemoteViews createLogoViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        int widgetSize = getWidgetSize(appWidgetManager, appWidgetId);
        int layout;
        // SMALL is the only size with its own loading layout; every other size shares the same
        // one.
        if (widgetSize == FlipboardWidget.WidgetSize.SMALL) {
            layout = R.layout.appwidget_loading_small;
        } else {
            layout = R.layout.appwidget_loading;
        }
        return new RemoteViews(context.getPackageName(), layout);
    }
}
