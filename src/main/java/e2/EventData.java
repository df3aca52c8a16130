package e2;

/**
 * What ConnectionListener.onAccountChanged hands on when a server's account changes; the payload is
 * the server's app.session.Session.
 */
public abstract class EventData {
}
