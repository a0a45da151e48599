/*
 * Func1 for flatMap that turns a List into an Observable emitting its elements one at a time, in
 * list order.
 */
package flipboard.toolbox.rx;

import rx.Observable;
import rx.functions.Func1;

import java.util.List;

public final class ListFlattener<T> implements Func1<List<T>, Observable<T>> {

    @Override
    public final Observable<T> call(List<T> list) {

        return Observable.from(list);
    }
}
