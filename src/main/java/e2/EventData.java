package e2;

/**
 * What ConnectionListener.onEventReceived hands on when a server's account changes; the payload is
 * the server's app.session.Session.
 */
public abstract class EventData {
}
