package flipboard.notifications;

import flipboard.base.SuggestionListTypeToken;
import flipboard.model.NotificationMessage;

import java.util.ArrayList;

/**
 * A named subclass keeps the generic type ArrayList of NotificationMessage available at runtime
 * for deserialization.
 */
public final class NotificationHelper$1 extends SuggestionListTypeToken<ArrayList<NotificationMessage>> {

}
