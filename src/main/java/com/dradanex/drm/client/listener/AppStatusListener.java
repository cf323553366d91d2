package com.dradanex.drm.client.listener;

import com.dradanex.drm.exception.Issue;

public interface AppStatusListener {
    /**
     * Context values passed to both handlers, naming the operation (brand client, device register,
     * device unregister) that a status change or error belongs to.
     */
    String CONTEXT_BRAND_CLIENT = "brandClient";
    String CONTEXT_DEVICE_REGISTER = "userDeviceRegister";
    String CONTEXT_DEVICE_UNREGISTER = "userDeviceUnregister";

    /**
     * This event-handler is raised after a successful operation
     *
     * @param context Operation that completed.
     */
    void appStatusChanged(String context);

    /**
     * This event-handler is raised after an operation
     * where an exception related to this operation occurred.
     *
     * @param ex      SDK Exception
     * @param context Operation where the error occurred.
     */
    void appStatusError(Issue ex, String context);
}
