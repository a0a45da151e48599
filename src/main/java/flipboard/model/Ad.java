/*
 * Models one ad as plain public fields, with helpers that classify it by ad_type, choose its
 * impression and metric values, and pick which image asset fits a tile. getBestAssetToDisplay
 * ranks assets by the same cover-scale math as Asset.getScaleFactor and filters them with
 * Asset.isSafeToCrop. getHotspotScreenRectF maps hotspot rectangles to the screen using that scale
 * factor. page and time are transient local bookkeeping, and isExpired reads time.
 */
package flipboard.model;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

import flipboard.base.BaseModel;
import flipboard.util.FlipLog;
import flipboard.util.AutoPlayPolicy;

import java.util.List;

public class Ad extends BaseModel {

    /**
     * Marks an ad slot that should stay empty; isNoAd treats a null ad_type the same way.
     */
    public static final String TYPE_NO_AD = "no-ad";

    public static final String TYPE_VAST = "video";

    public static final String TYPE_FULL_PAGE = "full-page";

    public static final String TYPE_NATIVE_AD = "native";

    public static final String TYPE_FULL_PAGE_DFP = "full-page-dfp";

    public static final String TYPE_FACEBOOK_NATIVE_AD = "native_facebook";

    public static final String TYPE_GOOGLE_NATIVE_AD = "native_google";

    public String ad_type;

    public String placement_id;

    public FeedItem item;

    public String click_value;

    public String impression_value;

    public String no_ad_impression_value;

    public List<String> click_tracking_urls;

    public List<String> impression_tracking_urls;

    public List<Asset> assets;

    public int ad_id;

    public int order_id;

    public ButtonInfo button_info;

    public int campaign_id;

    public AdMetricValues metric_values;

    public List<CompanionAds> companion_ads;

    public boolean moat_enabled;

    public String dfp_unit_id;

    public transient NativeCustomTemplateAd dfpAd;

    public VideoInfo video_info;

    /**
     * Defaults to -1 instead of 0 when the field is not set.
     */
    public int min_pages_before_shown = -1;

    public int min_items_before_shown;

    public boolean deeplink_clicks = false;

    public String dfp_template_id;

    /**
     * Transient, so serialization skips them. A time of 0 means it was never set, and isExpired
     * then returns false.
     */
    private transient int page;
    private transient long time;

    public boolean isValid() {
        // Valid needs an ad_type, a placement_id only for the Facebook and Google native types,
        // and, for an item that is VAST, autoplay to be enabled.
        return ad_type != null && (placement_id != null || !requiresPlacementId()) &&
                (item == null || !item.isVast() || AutoPlayPolicy.isAutoplayEnabled());
    }

    private boolean requiresPlacementId() {
        return TYPE_FACEBOOK_NATIVE_AD.equals(ad_type) || TYPE_GOOGLE_NATIVE_AD.equals(ad_type);
    }

    public String getImpressionValue() {
        // The no-ad value is used only for no-ad slots and only when it is non-empty; otherwise
        // impression_value is returned, which may be null.
        if (isNoAd() && !TextUtils.isEmpty(no_ad_impression_value)) {
            return no_ad_impression_value;
        } else {
            return impression_value;
        }
    }

    public AdMetricValues getMetricValues() {
        // The ad's own values take priority over the item's; the method returns null when both are
        // absent.
        if (metric_values != null) {
            return metric_values;
        } else if (item != null) {
            return item.getAdMetricValues();
        }
        return null;
    }

    public boolean isNative() {
        // VAST video ads count as native here.
        return ad_type != null &&
                (ad_type.equals(TYPE_NATIVE_AD)
                        || ad_type.equals(TYPE_FACEBOOK_NATIVE_AD)
                        || ad_type.equals(TYPE_GOOGLE_NATIVE_AD)
                        || ad_type.equals(TYPE_VAST));
    }

    public boolean isThirdPartyNetworkAd() {
        return ad_type != null &&
                (ad_type.equals(TYPE_GOOGLE_NATIVE_AD)
                        || ad_type.equals(TYPE_FACEBOOK_NATIVE_AD) || isDfpAd());
    }

    private boolean isDfpAd() {
        return ad_type.equals(TYPE_FULL_PAGE_DFP);
    }

    public boolean isNoAd() {
        return ad_type == null || ad_type.equals(TYPE_NO_AD);
    }

    public boolean isFullPage() {
        return ad_type != null && (ad_type.equals(TYPE_FULL_PAGE) || ad_type.equals
                (TYPE_FULL_PAGE_DFP));
    }

    public ButtonInfo getButtonInfo() {
        return button_info;
    }

    /**
     * Returns null when there are no assets, a tile side is not positive, or no asset qualifies
     * and this is not a full-page ad.
     */
    public Asset getBestAssetToDisplay(int tileWidth, int tileHeight, boolean isFullPageAd) {
        float smallestScaleFactor = Float.MAX_VALUE;
        Asset bestAsset = null;
        float smallestFallbackScaleFactor = Float.MAX_VALUE;
        Asset fallbackAsset = null;

        if (assets != null && tileWidth > 0 && tileHeight > 0) {
            for (Asset asset : assets) {
                if (asset.hasImage()) {
                    // Example: a 1200x600 asset (ratio 2) on a 600x600 tile (ratio 1) is wide, so
                    // it scales to the tile height: 600 / 600 = 1.0.
                    boolean isWide = 1.0f * asset.width / asset.height > 1.0f * tileWidth / tileHeight;
                    float scaleFactor = isWide ? 1.0f * tileHeight / asset.height : 1.0f * tileWidth / asset.width;
                    // && binds tighter than ||, so an asset that is safe to crop replaces the
                    // current best whatever its scale factor, while a letterbox-allowed asset wins
                    // only with a smaller scale factor than the best so far.
                    if (scaleFactor < smallestScaleFactor && asset.allowLetterbox || asset.isSafeToCrop(tileWidth, tileHeight, scaleFactor)) {
                        smallestScaleFactor = scaleFactor;
                        bestAsset = asset;
                    }
                    // The fallback is the image asset with the smallest scale factor, whether or
                    // not it can be cropped safely.
                    if (scaleFactor < smallestFallbackScaleFactor) {
                        smallestFallbackScaleFactor = scaleFactor;
                        fallbackAsset = asset;
                    }
                }
            }
        }

        if (bestAsset == null) {
            // Only full-page ads fall back to an asset that may crop content.
            if (fallbackAsset != null && isFullPageAd) {
                FlipLog.getLogger("admanager").debug("using un-safely-cropped asset, because we couldn't find a safe one to display: %s %s %s", tileWidth, tileHeight, this);
                bestAsset = fallbackAsset;
            } else {
                FlipLog.getLogger("admanager").debug("couldn't find asset to display: %s %s %s", tileWidth, tileHeight, this);
            }
        }

        return bestAsset;
    }

    public static class VideoInfo extends BaseModel {
        public String url;

        public boolean vertical;

        public AdMetricValues metric_values;

        public String clickValue;

        public List<String> clickTrackingUrls;
    }

    public static class ButtonInfo extends BaseModel {
        public List<Button> buttons;
        public boolean disable_gradient;
    }

    public static class Button extends BaseModel {
        public String color = "#000000";
        public String icon_url;
        public String text;
        public String click_url;
        public String click_value;
        public boolean video_supported;

        public int getColor() {
            // Color.parseColor throws IllegalArgumentException when color is not a parsable color
            // string.
            return Color.parseColor(color);
        }
    }

    public static class HotSpot extends BaseModel {
        public int x;
        public int y;
        public int height;
        public int width;
        public String id;
        public String click_url;
        public String click_url_browser_safe;
        public String click_value;
        public List<String> click_tracking_urls;
        public boolean video_supported;
    }

    public static class Asset extends BaseModel {
        public int width;
        public int height;
        public int safe_zone;
        public String url;
        public List<HotSpot> hot_spots;
        public String dfp_asset_id;

        public boolean allowLetterbox;

        public transient Drawable drawable;

        public float getScaleFactor(int screenSliceWidth, int screenSliceHeight) {
            // Scales to cover: the asset fills the slice on one axis and overflows on the other. A
            // 1200x600 asset in a 600x600 slice gets 600 / 600 = 1.0 and overflows by 600 px in
            // width.
            boolean isWide = 1.0f * width / height > 1.0f * screenSliceWidth / screenSliceHeight;
            return isWide ? 1.0f * screenSliceHeight / height : 1.0f * screenSliceWidth / width;
        }

        /**
         * Returns a RectF, which is the hotspot's rect in pixels on screen, relative to the top-left corner of the screen.
         */
        @SuppressWarnings("SuspiciousNameCombination")
        public RectF getHotspotScreenRectF(HotSpot hotSpot, float scaleFactor, int screenSliceWidth, int screenSliceHeight) {
            float centerImageX = width / 2.0f;
            // The hotspot's x and y are offsets from the image center, scaled, then re-centered on
            // the slice. Example: 1000 px wide image, x = 600, scale 0.5, 400 px slice gives (600
            // - 500) * 0.5 + 200 = 250. That value becomes the rect's left edge, and the width is
            // added to it.
            float centerX = ((hotSpot.x - centerImageX) * scaleFactor) + (screenSliceWidth / 2.0f);
            float centerImageY = height / 2.0f;
            float centerY = ((hotSpot.y - centerImageY) * scaleFactor) + (screenSliceHeight / 2.0f);
            return new RectF(centerX,
                    centerY,
                    centerX + (hotSpot.width * scaleFactor),
                    centerY + (hotSpot.height * scaleFactor));
        }

        /**
         * Checks if it is safe to crop the asset to fit the given screen dimensions.
         * It will only be safe to crop when the displayed ad content is within the safe
         * zone region defined by both the asset's source dimensions and the dimensions
         * of the area to be rendered with the crop.
         *
         * @param screenSliceWidth  The width of the view for which the image is scaled
         * @param screenSliceHeight The height of the view for which the image is scaled
         * @return true if check passes and is safe to render, false otherwise.
         */
        boolean isSafeToCrop(int screenSliceWidth,
                             int screenSliceHeight,
                             float scaleFactor) {
            // safe_zone is a margin on each side, so up to twice that margin, scaled, may be
            // cropped. Example: safe_zone 300 at scale 1.0 allows 600 px, so a 600 px width
            // overflow still passes.
            float adWidthContentAllowance = (safe_zone * scaleFactor * 2);
            float adWidthOverflowPx = (width * scaleFactor) - screenSliceWidth;

            float adHeightContentAllowance = (safe_zone * scaleFactor * 2);
            float adHeightOverflowPx = (height * scaleFactor) - screenSliceHeight;

            return (adWidthOverflowPx <= adWidthContentAllowance) && (adHeightOverflowPx <= adHeightContentAllowance);
        }

        public boolean hasImage() {
            // An asset counts as having an image when it has a non-empty URL or an already loaded
            // drawable.
            return !TextUtils.isEmpty(url) || drawable != null;
        }

    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public void setTime(long value) {
        time = value;
    }

    public long getTime() {
        return time;
    }

    public boolean isExpired(long timestamp) {
        // Expires once 600,000 time units have passed since setTime, which is ten minutes when the
        // stamps are milliseconds.
        return time > 0 && (timestamp - time) >= 600_000;
    }
}
