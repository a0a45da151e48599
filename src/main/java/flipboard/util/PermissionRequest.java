/*
 * Combines a quick check of the current grant with a headless, retained fragment that makes the
 * system request and relays the answer through a PublishSubject. call maps each stream item
 * through request(). That either emits true at once or adds the fragment, reused by its tag, and
 * waits for onRequestPermissionsResult. Each request takes only the next answer, and a refusal
 * becomes an exception that names the permission.
 */
package flipboard.util;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * Maps each item of a stream to itself once the app holds a runtime permission, asking the user
 * for it if needed (use with concatMap). If the user refuses, the stream fails with a
 * {@link SecurityException}.
 */
public class PermissionRequest<T> implements Func1<T, Observable<T>> {

    /**
     * The tag under which the activity's single request fragment is found again, so repeated
     * requests share it.
     */
    private static final String FRAGMENT_TAG = "flipboard.util.PermissionRequest";

    private final FragmentActivity activity;
    private final String permission;

    public PermissionRequest(FragmentActivity activity, String permission) {
        this.activity = activity;
        this.permission = permission;
    }

    @Override
    public Observable<T> call(final T item) {
        return request().map(new Func1<Boolean, T>() {
            @Override
            public T call(Boolean granted) {
                // Throwing inside map turns a refusal into onError for the whole stream.
                if (!granted) {
                    throw new SecurityException(permission + " refused");
                }
                return item;
            }
        });
    }

    /** Emits whether the permission is held, asking for it first if it isn't yet. */
    private Observable<Boolean> request() {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true);
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        RequestFragment fragment = (RequestFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            // commitNow attaches the fragment synchronously, so requestPermissions can be called
            // on it right away.
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
        }
        return fragment.request(permission);
    }

    /** A fragment without a view that asks for permissions and hands on the answers. */
    public static class RequestFragment extends Fragment {

        /**
         * Marks this fragment's own requests, so onRequestPermissionsResult ignores answers with
         * other codes.
         */
        private static final int REQUEST_CODE = 42;

        /**
         * Shared by every request made through this fragment; each request's observable takes the
         * next answer that arrives.
         */
        private final PublishSubject<Boolean> results = PublishSubject.create();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained, so the fragment and its subject survive a configuration change while the
            // system dialog is showing.
            setRetainInstance(true);
        }

        Observable<Boolean> request(String permission) {
            // take(1) completes the observable after the first answer.
            Observable<Boolean> answer = results.take(1);
            requestPermissions(new String[]{permission}, REQUEST_CODE);
            return answer;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode == REQUEST_CODE) {
                // Only the first result is read, because the fragment asks for one permission at a
                // time; an empty result array, as for an interrupted request, counts as refused.
                results.onNext(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }
}
