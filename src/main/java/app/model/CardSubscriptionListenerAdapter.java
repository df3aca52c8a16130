package app.model;

/**
 * A CardSubscriptionListener that ignores every event; screens override the ones they need.
 */
public class CardSubscriptionListenerAdapter implements CardSubscriptionListener {
}
