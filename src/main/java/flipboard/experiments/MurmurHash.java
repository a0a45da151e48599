/*
 * Computes a 32-bit hash of a value by repeated multiply, shift and XOR mixing. Long, Integer,
 * Double and Float go to hashLong as 64-bit values, with Integer and the Float raw bits widened
 * with sign. Strings are hashed from their bytes, any other object is replaced by its toString
 * result and tried again, and null gives 0. ExperimentBucketing scales this hash into buckets, so
 * changing any step moves users to other groups.
 */
package flipboard.experiments;

public final class MurmurHash {
    public static int hash(Object value) {
        int h = 0;
        while (value != null) {
            if (value instanceof Long) {
                return hashLong(((Long) value).longValue());
            }
            if (value instanceof Integer) {
                return hashLong(((Integer) value).intValue());
            }
            if (value instanceof Double) {
                return hashLong(Double.doubleToRawLongBits(((Double) value).doubleValue()));
            }
            if (value instanceof Float) {
                return hashLong(Float.floatToRawIntBits(((Float) value).floatValue()));
            }
            if (!(value instanceof String)) {
                value = value.toString();
            } else {
                // getBytes uses the platform default charset, so text is hashed through its
                // encoding in that charset.
                byte[] bytes = ((String) value).getBytes();
                int length = bytes.length;
                int mixed = ~length;
                int blocks = length >> 2;
                // Mixes the string in blocks of four bytes
                for (int block = 0; block < blocks; block++) {
                    int offset = block << 2;
                    // Bytes are read little-endian: bytes 1, 2, 3, 4 form the block 0x04030201.
                    int upper = ((((bytes[offset + 3] << 8) | (bytes[offset + 2] & 255)) << 8) | (bytes[offset + 1] & 255)) << 8;
                    int k = (upper | (bytes[offset] & 255)) * 1540483477;
                    mixed = (mixed * 1540483477) ^ ((k ^ (k >>> 24)) * 1540483477);
                }
                int remaining = length - (blocks << 2);
                // The one to three bytes left after the blocks are folded in before a final
                // multiply; for length 7 one block is mixed and bytes 4, 5 and 6 are XORed at
                // shifts 16, 8 and 0.
                if (remaining != 0) {
                    if (remaining >= 3) {
                        mixed ^= bytes[length - 3] << 16;
                    }
                    if (remaining >= 2) {
                        mixed ^= bytes[length - 2] << 8;
                    }
                    if (remaining > 0) {
                        mixed ^= bytes[length - 1];
                    }
                    h = mixed * 1540483477;
                } else {
                    h = mixed;
                }
                int finalMix = (h ^ (h >>> 13)) * 1540483477;
                return finalMix ^ (finalMix >>> 15);
            }
        }
        return 0;
    }

    private static int hashLong(long value) {
        int low = ((int) value) * 1540483477;
        int high = ((int) (value >> 32)) * 1540483477;
        // The low and high 32-bit halves are mixed separately and then combined; 0L gives 0 for
        // both halves and so 0 for h, finalMix and the result, the same as Integer 0.
        int h = ((((low ^ (low >>> 24)) * 1540483477) ^ 0) * 1540483477) ^ ((high ^ (high >>> 24)) * 1540483477);
        int finalMix = (h ^ (h >>> 13)) * 1540483477;
        return finalMix ^ (finalMix >>> 15);
    }
}
