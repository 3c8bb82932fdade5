/*
 * Reads the default shared folder id from the request's folders, sharedfolders, defaultfolder path
 * and asks the client to link it to the device user's configured folder path. A missing or wrongly
 * typed key anywhere in that chain throws, and the catch reduces it to one info-level log line.
 */
package pcloud.device.service;

import org.json.JSONObject;

import pcloud.core.client.AllSharePlayClient;
import pcloud.core.store.ConfigStore;

final class DefaultFolderLinkTask implements Runnable {
    
    private JSONObject request;
    private String deviceId;

    DefaultFolderLinkTask(final JSONObject request, final String deviceId) {
        this.request = request;
        this.deviceId = deviceId;
    }

    @Override
    public final void run() {
        try {
            final String parentAapId = this.request.getJSONObject("folders")
                                                   .getJSONObject("sharedfolders")
                                                   .getString("defaultfolder");
            AllSharePlayClient.linkDefaultFolder(parentAapId, ConfigStore.forUser(this.deviceId).getFolderPath(), this.deviceId);
        } catch (Exception e) {
            FolderService.logger.info("Fail to make default folder Link.");
        }
    }
    
}
