/*
 * For three users, with 42 and a bucket count of 10, checks that each user lands in exactly one
 * single-bucket range from 1 to 10, that the range 1 to 10 takes in every user, and that a range
 * ending at 11 takes in none of them.
 */
package flipboard.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExperimentBucketingTest {

    @Test
    public void eachUserFallsInExactlyOneBucketAndRangesPastTheCountNeverMatch() {
        for (String user : new String[] {"user-1", "user-2", "user-3"}) {
            int matches = 0;
            for (int bucket = 1; bucket <= 10; bucket++) {
                // Passing the same bucket as both ends makes a range one bucket wide, so over
                // buckets 1 to 10 a user should match exactly once.
                if (ExperimentBucketing.isInBucketRange(42, user, 10, bucket, bucket)) {
                    matches++;
                }
            }
            assertEquals(user, 1, matches);
            assertTrue(ExperimentBucketing.isInBucketRange(42, user, 10, 1, 10));
            // Reaching one bucket past the count of 10 makes the whole range refused, even though
            // it contains the user's bucket.
            assertFalse(ExperimentBucketing.isInBucketRange(42, user, 10, 1, 11));
        }
    }
}
