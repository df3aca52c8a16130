package services;

/**
 * The binder under which a device-orientation listener is registered with the service.
 */
public final class DeviceListenerTransport extends BinderStub {
}
