/*
 * Folds ints into a hash as hash*32 + value, wrapping on overflow; for example, (1, 2) gives 34.
 */
package flipboard.toolbox;

public final class HashUtils {

	public static int hash(int... args) {
		int hash = 0;
		for (int i : args) {
			hash += i + hash * 31;
		}
		return hash;
	}
}
