package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import com.g.a.a.b_2;

import rx.subjects.BehaviorSubject;
/**
 * Publishes each framework lifecycle step of this preference screen as a stream event, so
 * subscribers can tie their work to it.
 */
public class LifecycleEmitterFragment extends PreferenceFragment  {

    private final BehaviorSubject<b_2> lifecycleSubject = BehaviorSubject.k();


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        lifecycleSubject.onNext(b_2.ATTACH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        lifecycleSubject.onNext(b_2.CREATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleSubject.onNext(b_2.CREATE_VIEW);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleSubject.onNext(b_2.START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleSubject.onNext(b_2.RESUME);
    }

    /**
     * Teardown events are emitted before calling super, so subscribers see PAUSE while the
     * fragment is still in its resumed state; setup events are emitted after super, once the step
     * has finished.
     */
    @Override
    public void onPause() {
        lifecycleSubject.onNext(b_2.PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleSubject.onNext(b_2.STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        lifecycleSubject.onNext(b_2.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.onNext(b_2.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        lifecycleSubject.onNext(b_2.DETACH);
        super.onDetach();
    }

}
