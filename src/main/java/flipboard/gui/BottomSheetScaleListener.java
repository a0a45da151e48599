/*
 * On phones, shrinks the content behind a bottom sheet and slides it down as the sheet moves. It
 * also darkens the sheet layout's background while the sheet is between its end positions. On
 * tablets nothing is changed.
 */
package flipboard.gui;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ScreenUtil;

public final class BottomSheetScaleListener extends com.flipboard.bottomsheet.a_2 {
    @Override
    public final void a(float progress, float collapseProgress, BottomSheetLayout bottomSheetLayout, View contentView) {
        //scale down content views scale factor goes from 1 to 0.9
        if (!FlipboardManager.getInstance().isTablet()) {
            // Progress as a fraction of collapseProgress, capped at 1; e.g. progress 150 with
            // collapseProgress 300 gives 0.5.
            float contentProgress = Math.min(progress / collapseProgress, 1);
            final float scaleFactor = 0.9f;
            float startingScale = 1f - contentProgress;
            // Linear blend from scale 1 to 0.9; at contentProgress 0.5 it is 0.5 + 0.45 = 0.95.
            float resultingScale = startingScale + scaleFactor * contentProgress;
            contentView.setScaleX(resultingScale);
            contentView.setScaleY(resultingScale);

            // At either end position the background is cleared and the hardware layer dropped; in
            // between, the content is drawn through a hardware layer while it animates.
            if (progress == 0f || progress == bottomSheetLayout.getHeight()) {
                bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT);
                ScreenUtil.setLayerType(contentView, View.LAYER_TYPE_NONE);
            } else {
                bottomSheetLayout.setBackgroundColor(ContextCompat.getColor(contentView.getContext(),
                        R.color.gray_dark));
                ScreenUtil.setLayerType(contentView, View.LAYER_TYPE_HARDWARE);
            }

            //scale content view has a pivot so we account for 1/2 the difference in scale
            float scaleDifferenceAdjustment = -((1 - resultingScale) * contentView.getHeight()) / 2;
            //move the view down by up to 20dp
            float extraSlide = contentProgress * 20 * contentView.getContext().getResources().getDisplayMetrics
                    ().density; //20dp
            // E.g. scale 0.95 on a 1000 px tall view gives -25 px, and contentProgress 0.5 adds
            // 10dp downward.
            contentView.setTranslationY(scaleDifferenceAdjustment + extraSlide);
        }
    }
}
