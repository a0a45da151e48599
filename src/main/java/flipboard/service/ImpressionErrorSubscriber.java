/*
 * Observer for ad impression calls that logs any failure through the ad manager's logger.
 */
package flipboard.service;

import flipboard.model.FlintObject;
import flipboard.toolbox.rx.EmptyObserver;

final class ImpressionErrorSubscriber extends EmptyObserver<FlintObject> {
    @Override
    public final void onError(Throwable e) {
        AdManager.log.error("IMPRESSION FAIL %s", e.getMessage());
    }
}
