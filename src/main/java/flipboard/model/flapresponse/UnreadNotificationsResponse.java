package flipboard.model.flapresponse;

/**
 * Answer to a request for the user's unread notification count on a service.
 */
public class UnreadNotificationsResponse extends FlipboardBaseResponse {
}
