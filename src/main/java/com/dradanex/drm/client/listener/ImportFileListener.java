package com.dradanex.drm.client.listener;

/**
 * {@link ImportFileListener} is used as the API between this SDK and the handling of import-files.
 */
public interface ImportFileListener {

    /**
     * This event-handler is raised for each file that was received
     * to trigger the import of this file by the application that implements this SDK.
     *
     * @param absolutePath The absolute pathname string denoting a readable/writable file.
     */
    public void importFileReceived(String absolutePath);
}
