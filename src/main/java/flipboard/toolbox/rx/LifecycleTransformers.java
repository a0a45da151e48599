package flipboard.toolbox.rx;

import android.view.View;

import rx.Observable;
/**
 * Each transformer ends the source stream when the bound lifecycle reaches its end point, which is
 * DESTROY for activities and fragments.
 */
public final class LifecycleTransformers {

    public static <T> Observable.Transformer<T, T> bindActivityLifecycle(ActivityLifecycleProvider provider) {

        return com.g.a.c_2.a(provider.lifecycleEvents(), com.g.a.a.a_2.DESTROY);
    }

    public static <T> Observable.Transformer<T, T> bindFragmentLifecycle(FragmentLifecycleProvider provider) {

        return com.g.a.c_2.a(provider.fragmentLifecycleEvents(), com.g.a.a.b_2.DESTROY);
    }

    public static <T> Observable.Transformer<T, T> bindView(View view) {

        return com.g.a.a.c_2.a(view);
    }
}
