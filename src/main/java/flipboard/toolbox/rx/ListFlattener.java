package flipboard.toolbox.rx;

import rx.Observable;
import rx.functions.Func1;

import java.util.List;

/**
 * Turns an emitted List into a stream of its elements, one item per element.
 */
public final class ListFlattener<T> implements Func1 {

    @Override
    public final Object call(Object o) {

        // An empty list gives a stream that emits no items.
        return Observable.from((List)o);
    }
}
