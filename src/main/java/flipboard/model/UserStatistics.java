/*
 * Per-user magazine counts with value equality: two instances are equal when their classes are the
 * same and both counts match.
 */
package flipboard.model;

import flipboard.base.BaseModel;

public class UserStatistics extends BaseModel {
    public int contributed_magazine_count;
    public int magazine_contributor_count;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserStatistics that = (UserStatistics) o;

        return contributed_magazine_count == that.contributed_magazine_count
                && magazine_contributor_count == that.magazine_contributor_count;

    }

    @Override
    public int hashCode() {
        // Example: counts 2 and 5 hash to 31*2+5 = 67.
        int result = contributed_magazine_count;
        result = 31 * result + magazine_contributor_count;
        return result;
    }
}
