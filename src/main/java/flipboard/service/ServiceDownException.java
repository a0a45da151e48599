/*
 * An IOException with a fixed message; its package-private constructor means only code in
 * flipboard.service can create it.
 */
package flipboard.service;

import java.io.IOException;

/**
 * The API is down for maintenance (it answers 418). Was FlapService.ServiceDownException; it
 * stands alone so that watched files can tell it apart without the URL-building client.
 */
public final class ServiceDownException extends IOException {
    ServiceDownException() {
        super("flap service down");
    }
}
