package flipboard.experiments;

public final class ExperimentBucketing {
    public static boolean isInBucketRange(Integer experimentId, String key, int bucketCount, int minBucket, int maxBucket) {
        // Maps the hash to a bucket from 1 to bucketCount
        int bucket = (int) (Math.abs(MurmurHash.hash(experimentId.toString() + key) / 2.147483647E9d) * bucketCount) + 1;
        // A hash of 0 gives bucket 1. The result is false whenever maxBucket exceeds bucketCount.
        return bucket >= minBucket && bucket <= maxBucket && maxBucket <= bucketCount;
    }
}
