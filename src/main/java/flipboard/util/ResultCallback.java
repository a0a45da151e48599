/*
 * Single-method callback that receives one result of type A.
 */
package flipboard.util;

public interface ResultCallback<A> {

	void onResult(A result);

}
