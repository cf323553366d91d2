package com.dradanex.drm.client;

/**
 * Supplies the id under which this device is registered.
 */
public interface IDeviceIdProvider {

	public String getDeviceId();
}
