/*
 * Groups a stream's items into lists, one list per burst, where a burst ends once no item has
 * arrived for one unit of the given TimeUnit. The source is published so debounce and buffer share
 * one upstream subscription; debounce marks the quiet gap and buffer closes the current list each
 * time it fires.
 */
package flipboard.toolbox.rx;

import rx.Observable;
import rx.functions.Func1;
import rx.internal.operators.OperatorPublish;

import java.util.concurrent.TimeUnit;

public final class TimeBuffer {

    public static final class TimeBufferTransformer<T> implements Observable.Transformer<T, java.util.List<T>> {

        private final int unitCount;
        private final TimeUnit timeUnit;

        public TimeBufferTransformer(TimeUnit timeUnit) {

            unitCount = 1;
            this.timeUnit = timeUnit;
        }

        @Override
        public final Observable<java.util.List<T>> call(Observable<T> observable) {


            final int unitCount = this.unitCount;
            final TimeUnit timeUnit = this.timeUnit;

            return (Observable<java.util.List<T>>) OperatorPublish.create(
                    observable,
                    new Func1() {
                        @Override
                        public final Object call(Object o) {

                            final Observable shared = (Observable)o;
                            // With SECONDS, items at 0, 300 and 600 ms give one list of three
                            // items at about 1600 ms.
                            Observable boundary = shared.debounce(unitCount, timeUnit);
                            return shared.buffer(boundary);
                        }
                    }
            );
        }
    }
}
