/*
 * Holds static state shared by the install-referral flow: a subject that keeps the latest
 * lengthened link and the time limit for waiting on it. A private constructor keeps the class from
 * being instantiated.
 */
package flipboard.service;

import flipboard.model.LengthenURLResponse;
import rx.subjects.BehaviorSubject;

/**
 * Hands the link the app was installed from (a Play Store referral), once lengthened, to the
 * first launch screens, which open it instead of the normal first launch.
 */
public final class ReferredHandler {
    /**
     * A referral that arrives later than this after a first launch screen started waiting for it
     * is not opened, so the user is not taken away from a screen already in use.
     */
    public static final long delayMs = 5000;

    /**
     * The lengthened referral link; a screen that subscribes after it arrived still gets it.
     */
    public static final BehaviorSubject<LengthenURLResponse> lengthenSubject = BehaviorSubject.create();

    private ReferredHandler() {
    }
}
