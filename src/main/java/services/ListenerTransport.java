package services;

/**
 * The binder under which a location listener is registered with the service.
 */
public final class ListenerTransport extends BinderStub {
}
