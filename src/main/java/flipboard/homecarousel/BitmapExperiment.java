/*
 * Assigns the device a variant of experiment 231 from its udid. select checks each variant's
 * bucket range out of 100 in declaration order, records the first match as a client experiment
 * pair and returns it. Buckets 11 to 80 match no variant, so select returns null and records
 * nothing.
 */
package flipboard.homecarousel;

import flipboard.experiments.ExperimentBucketing;
import flipboard.experiments.ExperimentTracker;
import flipboard.service.FlipboardManager;

public final class BitmapExperiment {

    public enum BitmapVariant {
        KEEP_BITMAPS(1, 10, 1, false),
        CONTROL_1(81, 90, 2, true),
        CONTROL_2(91, 100, 3, true);
        
        int groupNumber;
        int maxBucket;
        int minBucket;
        public final boolean unloadFlippingBitmaps;

        BitmapVariant(int minBucket, int maxBucket, int groupNumber, boolean unloadFlippingBitmaps) {
            this.minBucket = minBucket;
            this.maxBucket = maxBucket;
            this.groupNumber = groupNumber;
            this.unloadFlippingBitmaps = unloadFlippingBitmaps;
        }
    }

    public static BitmapVariant select() {
        String udid = FlipboardManager.getInstance().udid;
        for (BitmapVariant bitmapVariant : BitmapVariant.values()) {
            // The bucket comes from MurmurHash of 231 joined with the udid; a udid landing in
            // bucket 85 falls in 81 to 90, so CONTROL_1 is returned and 231_2 is recorded.
            if (ExperimentBucketing.isInBucketRange(231, udid, 100, bitmapVariant.minBucket, bitmapVariant.maxBucket)) {
                ExperimentTracker.setClientExperiment("231", String.valueOf(bitmapVariant.groupNumber));
                return bitmapVariant;
            }
        }
        return null;
    }
}
